/*
 * Sets up one session over a database that owns a DAO for WebResourcesEntity and one for
 * WorkEntity. The constructor copies each DAO's config from the shared map, gives the copy an
 * identity scope of the requested type, builds the DAO on it and registers it by entity class; the
 * getters hand out those same instances.
 */
package com.jalritec.util.greendao.gen;

import com.jalritec.model.WebResourcesEntity;
import com.jalritec.model.WorkEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

	private final DaoConfig webResourcesIdentityScope;
	private final DaoConfig workEntityIdentityScope;

	private final WebResourcesEntityDao webResourcesEntityDao;
	private final WorkEntityDao workEntityDao;

	public DaoSession(Database db, IdentityScopeType type,
		Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// The map must hold an entry for each DAO class, or get returns null and the clone call
		// throws.
		webResourcesIdentityScope = daoConfigMap.get(WebResourcesEntityDao.class).clone();
		webResourcesIdentityScope.initIdentityScope(type);

		workEntityIdentityScope = daoConfigMap.get(WorkEntityDao.class).clone();
		workEntityIdentityScope.initIdentityScope(type);

		webResourcesEntityDao = new WebResourcesEntityDao(webResourcesIdentityScope, this);
		workEntityDao = new WorkEntityDao(workEntityIdentityScope, this);

		registerDao(WebResourcesEntity.class, webResourcesEntityDao);
		registerDao(WorkEntity.class, workEntityDao);
	}

	public WebResourcesEntityDao getWebResourcesEntityDao() {
		return webResourcesEntityDao;
	}

	public WorkEntityDao getWorkEntityDao() {
		return workEntityDao;
	}

}
