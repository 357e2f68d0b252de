/*
 * Presenter for a music work's detail screen. It builds request URLs and JSON bodies, starts each
 * request through the shared RoboSpiceManager with itself as the callback, and routes every reply
 * by its request tag inside onRequestSuccess or onRequestFailed. The presenter keeps shared state
 * between calls: the current music and musicId, the paged comment list with its section offset
 * commentCount, the static permission, and the cached tones. refreshMusic normally comes first,
 * because it replaces music with the server copy. Most other methods dereference music and assume
 * it is already set.
 */
package com.jalritec.ychmusic.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.music.MusicView;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request started here names this object as its RoboSpiceInterface listener, so every reply
 * comes back through the two callbacks below. The tag string given when a request starts picks the
 * branch that handles the reply.
 */
public class MusicDetailPresenter extends BasePresenter implements RoboSpiceInterface {


    /**
     * Only refreshMusic reads this field, to build the album URL. Nothing in this class assigns
     * it, so it keeps the value its holder gave it, or 0.
     */
    public int albumId;
    /**
     * Starts as the constructor argument and is overwritten with the server's music id after each
     * successful refresh. loadComments, sendComment and the album position lookup all use it.
     */
    public int musicId;

    /**
     * Grows page by page. pageIndex, pageSize and firstLoadTime feed the next loadComments URL.
     * Besides real comments, items holds marker entries: a CommentBean of type 10 before the
     * teacher comments and one of type 11 before the regular comments.
     */
    public PagedList<CommentBean> comments = new PagedList<CommentBean>();
    /**
     * Size of the teacher block at the front of comments.items, counting its marker. A new regular
     * comment is inserted at commentCount + 1, which is just after the type-11 marker.
     */
    private int commentCount = 0;
    private MusicView musicView;
    /**
     * Static, so every presenter instance reads and replaces the same permission. It is set by the
     * otherRequestTag reply, and the follow replies update its friendship part.
     */
    public static PersonalInfoActivity.Permission permission;

    /**
     * Stays null until the tone reply has been parsed after the notes load. Once it is set,
     * loadTones returns at once, so the filtered list is kept for the presenter's lifetime.
     */
    private ArrayList<PFWorkDetailActivity.ToneBean> tones;
    /**
     * Holds the first loader that delivered notes. Later loaders do not replace it.
     */
    private NoteLoader noteLoader;
    /**
     * May be null when the constructor receives null. followUser checks for that case, while
     * likeMusic, loadPermission and loadTones do not.
     */
    private MusicBean music;
    /**
     * Created on the first share call and reused afterwards, bound to the activity passed on that
     * first call.
     */
    private PFShare share;

    public MusicDetailPresenter(MusicView musicView, MusicBean music, int musicId) {
        this.musicView = musicView;
        this.music = music;
        this.musicId = musicId;
    }

    /**
     * A non-empty entity is joined to the album URL with '&', so it must already be a query
     * fragment of the form key=value. A null or empty entity leaves the URL unchanged. The reply
     * is handled under freshRequestTag.
     */
    public void refreshMusic(String entity) {
        String url = PFInterface.albumVX(albumId, musicId);
        if (!TextUtils.isEmpty(entity)) {
        	url = String.format("%s&%s", url, entity);
        }
        RoboSpiceManager.getInstance().startGetRequest(musicView.getHostActivity(), url,
                false, "freshRequestTag", 0, this);
    }

    /**
     * Sends the logged-in user id and the current music id. The fourthRequestTag reply updates the
     * like count and the liker list only if the server count differs from the local one.
     */
    public void likeMusic() {
        String url = PFInterface.musicLikeUrl();
        String body = "";
        // A failure while building the JSON is ignored, and the request is still started.
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jo.put("musicId", music.id);
            body = jo.toString();
        } catch (Exception e) {
        }
        addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(), url, body, "fourthRequestTag", this));
    }

    /**
     * Does nothing for a guest. For a logged-in user, the URL pairs the viewer's id with the work
     * owner's id, and the reply under otherRequestTag fills the static permission.
     */
    public void loadPermission() {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(), this.music.user_id);
            addRequest(RoboSpiceManager.getInstance().startGetRequest(musicView.getHostActivity(), url,
                    false, "otherRequestTag", 0, MusicDetailPresenter.this));
        }
    }

    /**
     * Returns early when no music is loaded, or when the logged-in user owns the work, so a user
     * never follows themselves. The acceptRequestTag reply refreshes the friendship counts.
     */
    public void followUser() {
        if (music == null) {
            return;
        }
        if (AccountInfoManager.sharedManager().loginUserId() == music.user_id) {
            return;
        }
        String url = PFInterface.friendshipFollowUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("toUserId", music.user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(), url, jsonObject.toString(), "acceptRequestTag", MusicDetailPresenter.this));
    }

    /**
     * Three guards apply: tones already fetched, a work with no stave type or no audio id above
     * zero, or a view with no host activity. The tone list comes back under payRequestTag, which
     * then loads the notes and filters the tones.
     */
    public void loadTones() {
        if (tones != null) {
            return;
        }
        if (music.stave_type == null || music.audio <= 0) {
            return;
        }
        if (musicView.getHostActivity() == null) {
            return;
        }
        String url = PFInterface.toneAllUrl();
        addRequest(RoboSpiceManager.getInstance().startGetRequest(musicView.getHostActivity(), url,
                68, "payRequestTag", 3600, MusicDetailPresenter.this));
    }

    /**
     * Asks for the page after the current pageIndex, using the same pageSize and firstLoadTime, so
     * repeated calls walk forward through the pages. No activity is passed to the manager for this
     * request.
     */
    public void loadComments() {
        String url = PFInterface.musicCommentListUrl(musicId, comments.pageIndex + 1, comments.pageSize,
                comments.firstLoadTime);
        addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "musicCommentsTag", 0, MusicDetailPresenter.this));
    }

    /**
     * Last recommendation parsed from a refresh reply.
     */
    private CommendBean commend;

    /**
     * The loading dialog is dismissed before the reply is parsed. A reply with a non-zero
     * errorCode goes to onRequestFailed with a null error. JSON that cannot be parsed goes there
     * with the raw originResult instead.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result,
                                 String originResult) {
        musicView.dismissLoadingDialog();
        try {
            final JSONObject finalJsonObject = new JSONObject(result);
            if (finalJsonObject.getInt("errorCode") == 0) {
                if (instance.getTag().equals("freshRequestTag")) {
                    Gson gson = new Gson();
                    // These checks keep a late refresh reply from updating or finishing an
                    // activity that is gone or already finishing.
                    if (musicView == null) {
                        return;
                    }
                    if (((MusicActivity) musicView).getActivity() == null) {
                        return;
                    }
                    if (((MusicActivity) musicView).getActivity().isFinishing()) {
                        return;
                    }
                    // The server copy replaces music. An id of 0 marks a deleted work: the user
                    // gets a toast and the activity closes before any view update.
                    music = gson.fromJson(finalJsonObject.optString("music"), MusicBean.class);
                    if (music.id == 0) {
                        musicView.showCustomToast("作品已被删除");
                        ((MusicActivity) musicView).getActivity().finish();
                        return;
                    } else {
                        musicId = music.id;
                    }
                    AlbumBean alb = null;
                    // The album's music list replaces the static musicHolder items, and albumIndex
                    // becomes the position of the current work in that list. For example, ids [5,
                    // 9, 12] with musicId 9 give albumIndex 1. When no id matches, the index keeps
                    // its old value, raised to at least 0.
                    if (!finalJsonObject.isNull("album")) {
                        ArrayList<MusicBean> musics = gson.fromJson(finalJsonObject.optJSONObject("album").optString("musics"), new TypeToken<List<MusicBean>>() {
                        }.getType());
                        MusicActivity.musicHolder.items.clear();
                        MusicActivity.musicHolder.items.addAll(musics);
                        ((MusicActivity) musicView).albumLessonCount = musics.size();
                        if (((MusicActivity) musicView).albumIndex < 0) {
                            ((MusicActivity) musicView).albumIndex = 0;
                        }
                        for (int i = 0; i < musics.size(); i++) {
                            int id = Integer.valueOf(musics.get(i).id);
                            if (musicId == id) {
                                ((MusicActivity) musicView).albumIndex = i;
                                break;
                            }
                        }
                        alb = gson.fromJson(finalJsonObject.optJSONObject("album").optString("album"), new TypeToken<AlbumBean>() {
                        }.getType());
                    }
                    if (alb != null) {
                        musicView.showAlbum(alb);
                    }
                    musicView.showMusic(music);
                    // Both a missing key and an explicit JSON null skip this step, so the earlier
                    // rewardCoins stay and the view is not updated.
                    if (finalJsonObject.has("rewardCoinList") && !finalJsonObject.isNull("rewardCoinList")) {
                    	rewardCoins = gson.fromJson(finalJsonObject.optJSONArray("rewardCoinList").toString(), new TypeToken<ArrayList<RewardCoinBean>>() {
                        }.getType());
                    	musicView.showRewardCoins(rewardCoins);
                    }

                    // Same rule as the coin list: the reward array is parsed into a RewardsBean
                    // and shown only when present and not null.
                    if (finalJsonObject.has("reward") && !finalJsonObject.isNull("reward")) {
                        rewards = gson.fromJson(finalJsonObject.optJSONArray("reward").toString(), new TypeToken<RewardsBean>() {
                        }.getType());
                        musicView.showRewards(rewards);
                    }
                    // A commend that fails to parse or show only prints a stack trace, so the
                    // refresh still counts as a success.
                    if (finalJsonObject.has("commend")) {
                        try {
                            commend = gson.fromJson(finalJsonObject.optString("commend"), CommendBean.class);
                            musicView.showCommend(commend);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (instance.getTag().equals("fourthRequestTag")) {
                    // Changes happen only when the server count differs. For example, local 4 and
                    // server 5 set the count to 5, mark visitor_like as "1", put the current user
                    // first in likeUsers, and show the toast. An unchanged count does nothing, not
                    // even the toast.
                    if (finalJsonObject.has("likeNum")) {
                        int likeNum = Integer.valueOf(finalJsonObject.optString("likeNum"));
                        if (music.like_num != likeNum) {
                            music.like_num = likeNum;
                            music.visitor_like = "1";
                            if (music.likeUsers == null) {
                                music.likeUsers = new ArrayList<UserBean>();
                            }
                            UserBean user = new UserBean();
                            AccountInfoManager am = AccountInfoManager.sharedManager();
                            user.portrait = String.format("%s", am.loginUserPortrait());
                            user.id = String.format("%s", am.loginUserId());
                            user.nickname = am.loginUserNickname();
                            user.gender = String.format("%s", am.loginUserGender());
                            music.likeUsers.add(0, user);
                            musicView.showMusicDetail(music);
                            musicView.showCustomToast(R.string.like_success);
                        }
                    }
                } else if (instance.getTag().equals("acceptRequestTag")) {
                    // The friendship is updated only once permission has been loaded. The owner id
                    // is passed to showPlayCount either way.
                    if (permission != null) {
                        Gson gson = new Gson();
                        permission.friendship = gson.fromJson(finalJsonObject.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        refreshFriendship();
                    }
                    musicView.showPlayCount(music.user_id);
                } else if (instance.getTag().equals("cancelRequestTag")) {
                    if (permission != null) {
                        Gson gson = new Gson();
                        permission.friendship = gson.fromJson(finalJsonObject.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        refreshFriendship();
                    }
                    musicView.showLikeCount(music.user_id);
                } else if (instance.getTag().equals("otherRequestTag")) {
                    Gson gson = new Gson();
                    if (!finalJsonObject.isNull(("userRonglian"))) {
                        permission = gson.fromJson(finalJsonObject.toString(), new TypeToken<PersonalInfoActivity.Permission>() {
                        }.getType());
                        refreshFriendship();
                    }
                } else if (instance.getTag().equals("payRequestTag")) {
                    final NoteLoader nl = new NoteLoader(musicView.getHostActivity());
                    nl.listener = new NoteLoader.NoteLoaderListener() {
                        @Override
                        public void onNoteLoaded(NoteLoader loader, String notes) {
                            musicView.getMusicPlayer().resetNotes(notes);
                            if (noteLoader == null) {
                                noteLoader = loader;
                            }
                            Gson gson = new Gson();
                            if (!finalJsonObject.isNull("tones")) {
                                ArrayList<PFWorkDetailActivity.ToneBean> aTones = gson.fromJson(finalJsonObject.optJSONArray("tones").toString(),
                                        new TypeToken<List<PFWorkDetailActivity.ToneBean>>() {
                                        }.getType());
                                tones = filterTones(musicView.getMusicPlayer(), aTones);
                                musicView.getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        musicView.showTones(tones);
                                    }
                                });
                            }
                        }
                    };
                    // The download URL for the score file is built from music.digital_audio.
                    final String path = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);
                    musicView.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nl.loadWebStave(path);
                        }
                    });
                } else if (instance.getTag().equalsIgnoreCase("unlockMusicRequestTag")) {
                    // The work is marked purchased before the coin check. The stored coin balance
                    // changes only when _property holds a non-null coin and its userId matches the
                    // logged-in user.
                    music.purchased = "1";
                    musicView.showCustomToast("解锁成功");
                    musicView.showMusicInfo(music);
                    if (finalJsonObject.has("_property") && !finalJsonObject.isNull("_property") && finalJsonObject.optJSONObject("_property").has("coin")
                            && !finalJsonObject.optJSONObject("_property").isNull("coin") &&
                            finalJsonObject.optJSONObject("_property").optInt("userId") == AccountInfoManager.sharedManager().loginUserId()) {
                        int coin = finalJsonObject.optJSONObject("_property").optInt("coin");
                        AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
                    }
                } else if (instance.getTag().equalsIgnoreCase("musicCommentsTag")) {
                    // On the first page, the teacher comments get a type-10 marker and the regular
                    // comments a type-11 marker. Later pages are appended without markers. For
                    // example, 2 teacher and 3 regular comments give [10, t1, t2, 11, c1, c2, c3]
                    // with commentCount 3. Pre-cached replies add nothing to the list.
                    if (!finalJsonObject.isNull("teacherComments")) {
                        Gson gson = new Gson();
                        ArrayList<CommentBean> cs = gson.fromJson(finalJsonObject.optJSONArray("teacherComments").toString(), new TypeToken<List<CommentBean>>() {
                        }.getType());
                        if (!instance.isPreCache()) {
                            if (comments.pageIndex == 0) {
                                CommentBean aa = new CommentBean();
                                aa.type = 10;
                                comments.items.add(aa);
                                comments.items.addAll(cs);
                            } else {
                                comments.items.addAll(cs);
                            }
                        }
                        // Runs before the regular comments are added, so it records the size of
                        // the teacher block only.
                        commentCount = comments.items.size();
                    }
                    if (!finalJsonObject.isNull("comments")) {
                        Gson gson = new Gson();
                        ArrayList<CommentBean> cs = gson.fromJson(finalJsonObject.optJSONArray("comments").toString(), new TypeToken<List<CommentBean>>() {
                        }.getType());
                        if (!instance.isPreCache()) {
                            if (comments.pageIndex == 0) {
                                CommentBean aa = new CommentBean();
                                aa.type = 11;
                                comments.items.add(aa);
                                comments.items.addAll(cs);
                            } else {
                                comments.items.addAll(cs);
                            }
                            // onPageLoaded gets the server time only after a live page leaves the
                            // list non-empty.
                            if (comments.items.size() > 0) {
                                comments.onPageLoaded(finalJsonObject.optLong("time"));
                            }
                        }
                        musicView.showComments(comments.items);
                    } else {
                        musicView.showComments((ArrayList<CommentBean>) null);
                    }
                } else if (instance.getTag().equalsIgnoreCase("musicCommentTag")) {
                    // A new comment is placed in its section without reloading the list. With the
                    // list above (commentCount 3), a regular comment goes to index 4, just after
                    // the type-11 marker.
                    musicView.showCustomToast(R.string.comment_success);
                    CommentBean comment = new Gson().fromJson(finalJsonObject.optJSONObject("comment").toString(), new TypeToken<CommentBean>() {
                    }.getType());
                    // On an empty list, a teacher's comment is added under a new type-10 marker.
                    // It is then added again under the type-11 marker, so it appears in both
                    // sections.
                    if (comments.items.size() == 0) {
                        if (comment.user.is_teacher != null && Integer.valueOf(comment.user.is_teacher) == 1) {
                            CommentBean teacherTag = new CommentBean();
                            teacherTag.type = 10;
                            comments.items.add(teacherTag);
                            comments.items.add(comment);
                            commentCount += 2;
                        }
                        CommentBean commentTag = new CommentBean();
                        commentTag.type = 11;
                        comments.items.add(commentTag);
                        comments.items.add(comment);
                        musicView.showComments(comments.items);
                    } else {
                        // A teacher's comment goes to index 1, with a type-10 marker added at the
                        // front if none is there. commentCount grows by one for each entry
                        // inserted, which keeps the later insert at commentCount + 1 just after
                        // the type-11 marker.
                        if(comment.user.is_teacher != null && Integer.valueOf(comment.user.is_teacher) == 1) {
                        	if (comments.items.get(0).type != 10) {
                        		CommentBean teacherTag = new CommentBean();
                        		teacherTag.type = 10;
                        		comments.items.add(0, teacherTag);
                        		commentCount++;
                        	}
                        	comments.items.add(1, comment);
                        	commentCount++;
                        }
                        comments.items.add(commentCount + 1, comment);
                        musicView.showComments(comments.items);
                    }
                }else if (instance.getTag().equalsIgnoreCase("questionPayTag")) {
                    musicView.showCustomToast("解锁成功");
                    music.purchased = "1";
                    musicView.showMusicInfo(music);
                } else if (instance.getTag().equalsIgnoreCase("questionTradeTag")) {
                    Gson gson = new Gson();
                    if(!finalJsonObject.isNull("options")) {
                        PFGoodsBuyActivity.Options options = gson.fromJson(finalJsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                        }.getType());
                        if(!finalJsonObject.isNull("musicTrade")) {
                            QuestionTradeBean newOrder = gson.fromJson(finalJsonObject.optJSONObject("musicTrade").toString(), new TypeToken<QuestionTradeBean>() {
                            }.getType());
                            String tradeId = newOrder.id;
                            musicView.showBuyOptions(options,tradeId);
                        }else {
                            musicView.showBuyOptions(null,null);
                        }
                    }
                } else if (instance.getTag().equalsIgnoreCase("albumTradeTag")) {
                    Gson gson = new Gson();
                    if(!finalJsonObject.isNull("options")) {
                        PFGoodsBuyActivity.Options options = gson.fromJson(finalJsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                        }.getType());
                        if(!finalJsonObject.isNull("albumTrade")) {
                            QuestionTradeBean newOrder = gson.fromJson(finalJsonObject.optJSONObject("albumTrade").toString(), new TypeToken<QuestionTradeBean>() {
                            }.getType());
                            String tradeId = newOrder.id;
                            musicView.showBuyDialog(options,tradeId);
                        }else {
                            musicView.showBuyDialog(null,null);
                        }
                    }
                } else if (instance.getTag().equalsIgnoreCase("albumPayTag")) {
                    musicView.showCustomToast("解锁成功");
                    ((MusicActivity)musicView).refreshAfterPay();
                }
            } else {
                onRequestFailed(instance, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, originResult);
        }
    }

    /**
     * Keeps the tones whose min–max range covers the whole score. For example, a score spanning 60
     * to 72 keeps a tone with range 48 to 84 and drops one with range 62 to 84. Tone bounds are
     * parsed from strings.
     */
    private ArrayList<PFWorkDetailActivity.ToneBean> filterTones(
            PFMusicXmlPlayer musicPlayer, ArrayList<PFWorkDetailActivity.ToneBean> tones) {
        ArrayList<PFWorkDetailActivity.ToneBean> passed = new ArrayList<>();
        for (int i = 0; i < tones.size(); i++) {
            PFWorkDetailActivity.ToneBean t = tones.get(i);
            if (musicPlayer.minMidiNote() >= Integer.valueOf(t.min) &&
                    musicPlayer.maxMidiNote() <= Integer.valueOf(t.max)) {
                passed.add(t);
            }
        }
        return passed;
    }

    /**
     * 刷新好友关系
     */
    private void refreshFriendship() {
        // Both values stay 0 when no permission or friendship is loaded. The black state goes to
        // showCounts first, then the follow state.
        int counter = 0;
        int blackState = 0;
        if (permission != null && permission.friendship != null) {
            counter = permission.friendship.getFollowState();
            blackState = permission.friendship.getBlackState();
        }
        musicView.showCounts(blackState, counter);
    }

    /**
     * Filled from the last refresh reply that held these keys.
     */
    private ArrayList<RewardCoinBean> rewardCoins ;
    private RewardsBean rewards;
    
    /**
     * The error text is not shown to the user. Each tag maps to a toast, a failed refresh also
     * shows the empty view, and a failed comment page clears the comment display with null.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String error) {
        if (instance.getTag().equalsIgnoreCase("unlockMusicRequestTag")) {
            musicView.showCustomToast("解锁失败");
        } else if (instance.getTag().equals("freshRequestTag")) {
            musicView.showCustomToast(R.string.load_failed);
            musicView.showEmptyView();
        } else if (instance.getTag().equalsIgnoreCase("musicCommentsTag")) {
            musicView.showComments((ArrayList<CommentBean>) null);
        } else if (instance.getTag().equalsIgnoreCase("musicCommentTag")) {
            musicView.showCustomToast(R.string.comment_failed);
        } else if (instance.getTag().equalsIgnoreCase("questionPayTag")) {
            musicView.showCustomToast("解锁失败");
        }else {
            musicView.showCustomToast(R.string.load_failed);
        }
    }

    /**
     * Pays an existing order by id, and the questionPayTag reply marks the work purchased. An
     * exception while building the body only prints a stack trace, so no request is started.
     */
    public void payQuestion(String orderId) {
        try {
            String url = PFInterface.musicCashPayUrl();
            JSONObject jo = new JSONObject();
            jo.put("id", orderId);
            addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(),
                    url, jo.toString(), "questionPayTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Works like payQuestion. Success is handled under albumPayTag, which asks the host to
     * refresh.
     */
    public void payAlbum(String orderId) {
        try {
            String url = PFInterface.albumPayUrl();
            JSONObject jo = new JSONObject();
            jo.put("id", orderId);
            addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(),
                    url, jo.toString(), "albumPayTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pid above 0 adds parentId, so the comment posts as a reply. Zero or less posts a top-level
     * comment. If building the JSON fails, a failure toast is shown and nothing is sent.
     */
    public void sendComment(String comment, int pid) {
        String url = PFInterface.musicCommentUrl();
        JSONObject jo = new JSONObject();
        try {
            jo.put("musicId", musicId);
            jo.put("userId", AccountInfoManager.sharedManager().loginUserId());
            if (pid > 0) {
                jo.put("parentId", pid);
            }
            jo.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
            musicView.showCustomToast(R.string.comment_failed);
            return;
        }
        String data = jo.toString();
        Log.i("sendComment", "data = " + data);
        RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(), url, data, "musicCommentTag", this);
    }
    /**
     * Creates an order for the given work id. The questionTradeTag reply passes the buy options
     * and the new trade id to the view.
     */
    public void tradeQuestion(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("musicId",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PFInterface.musicTradeUrl();
        addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(), url, jsonObject.toString(), "questionTradeTag", MusicDetailPresenter.this));
    }

    /**
     * The album form of tradeQuestion. Its reply under albumTradeTag opens the buy dialog.
     */
    public void tradeAlbum(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("albumId",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("buyAlbum", "jsonObject = " + jsonObject.toString());
        String url = PFInterface.albumOrderUrl();
        addRequest(RoboSpiceManager.getInstance().startPostRequest(musicView.getHostActivity(), url, jsonObject.toString(), "albumTradeTag", MusicDetailPresenter.this));
    }

    /**
     * The PFShare object is created even when shareType is null or empty, but only a non-empty
     * type starts a share.
     */
    public void share(BaseActivity activity2, String shareType) {
        if (share == null) {
            share = new PFShare(activity2);
        }
        if (shareType != null && shareType.length() > 0) {
            share.share(shareType);
        }
    }
}
