package com.jalritec.ychmusic;

import com.jalritec.ychmusic.presenter.BasePresenter;

/**
 * Generic subclass of BaseActivity with presenter type T, adding only an explicit no-argument
 * constructor.
 */
public abstract class BaseGenActivity<T extends BasePresenter> extends BaseActivity<T> {

	public BaseGenActivity() {
		super();
	}

}
