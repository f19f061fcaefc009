/*
 * Main screen shown after login. On creation it copies server addresses from the stored user info
 * into global config, resets WebView cookies to carry the session token, and opens a database
 * named for the student. It then starts two network flows. The chat-list chain saves teachers,
 * starts the WebSocket service, stores offline messages and posts a contact-refresh event. The
 * term-list request fills xueQiList, and its after callback builds the bottom navigation, the
 * fragments and the right-hand term drawer. Tab switching keeps currentIndex and previousIndex,
 * hiding the old fragment and adding or showing the new one, and Back must be pressed twice within
 * 2000 ms to exit.
 */
package cn.belvavio.online.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belvavio.online.AppManager;
import cn.belvavio.online.BaseFragment;
import cn.belvavio.online.BaseToolBarActivity;
import cn.belvavio.online.R;
import cn.belvavio.online.adapter.BaseAdapter;
import cn.belvavio.online.adapter.BaseViewHolder;
import cn.belvavio.online.common.CommonString;
import cn.belvavio.online.common.ServerConfig;
import cn.belvavio.online.constants.RequestCodes;
import cn.belvavio.online.constants.RxBus;
import cn.belvavio.online.db.entity.MessageDbModel;
import cn.belvavio.online.db.entity.TeacherDbModel;
import cn.belvavio.online.db.helper.DbCore;
import cn.belvavio.online.db.helper.DbServiceUtil;
import cn.belvavio.online.db.helper.DbUtils;
import cn.belvavio.online.fragment.BlankFragment;
import cn.belvavio.online.fragment.ContactIndexFragment;
import cn.belvavio.online.fragment.MainFragment;
import cn.belvavio.online.fragment.MeFragment;
import cn.belvavio.online.fragment.XueXiFragment;
import cn.belvavio.online.model.BaseModel;
import cn.belvavio.online.model.BottomModel;
import cn.belvavio.online.model.NormalCallBack;
import cn.belvavio.online.model.OffLineModel;
import cn.belvavio.online.model.TeacherModel;
import cn.belvavio.online.model.UserInfoModel;
import cn.belvavio.online.model.XueQiModel;
import cn.belvavio.online.service.WebSocketService;
import cn.belvavio.online.util.CommonUtils;
import cn.belvavio.online.util.DisplayUtil;
import cn.belvavio.online.util.Logger;
import cn.belvavio.online.util.PreferenceHelper;
import cn.belvavio.online.util.UserSession;

import com.bravirio.okhttptask.OkHttpTask;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MainActivity extends BaseToolBarActivity {

    /**
     * Static, so it is shared by every MainActivity instance. Only startWebSocketService sets it,
     * and only after a non-empty teacher list was saved; otherwise it stays null. onDestroy and
     * the back-key exit use it to stop the service.
     */
    public static Intent serviceIntent;

    RecyclerView bottomRecyclerView;
    DrawerLayout drawerLayout;
    RecyclerView rightRecyclerView;
    RelativeLayout rightLayout;

    /**
     * Position in bottomModels and fragments of the tab now shown; both lists use the same order.
     */
    private int currentIndex = 0;
    /**
     * -1 means no fragment has been shown yet, which makes showFragment use replace instead of
     * hide/add.
     */
    private int previousIndex = -1;
    /**
     * Filled in bottomModels order, so index 0 is MainFragment and index 2 is XueXiFragment;
     * onItemClick and the drawer cast by these fixed positions.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private List<BottomModel> bottomModels = new ArrayList<>();
    private List<XueQiModel> xueQiList = new ArrayList<>();

    /**
     * -1 until the user taps a term in the drawer; until then the drawer highlights the term
     * flagged as current instead.
     */
    private int selectedTermIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the toolbar avatar; setupUserAvatar loads the real image once the term list has
        // arrived.
        avatarView.setImageResource(0);
        setContentView(R.layout.activity_main);

        // Must run before loadChatList, because the offline-message request reads
        // ServerConfig.offlineInfoUrl when it is built.
        initServerUrls();
        //同步cookies
        syncCookies();

        bottomRecyclerView = (RecyclerView) findView(R.id.rlvBottom);
        drawerLayout = (DrawerLayout) findView(R.id.drawerLayout);
        rightRecyclerView = (RecyclerView) findView(R.id.rlvRight);
        rightLayout = (RelativeLayout) findView(R.id.rightLayout);

        RxBus.INSTANCE.getBus();

        // The database must be open before loadChatList, whose callbacks write teachers and
        // messages into it.
        initDb();

        // 加载当前登录用户的全部聊天列表
        loadChatList();
        // 加载学期列表
        loadTermList();

    }

    @Override
    protected void onDestroy() {
        // Null when no teacher list was ever saved, so no service was started.
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        // Removes every pending message and callback on OkHttpTask's handler, so queued responses
        // are not delivered into this finished activity's callbacks.
        OkHttpTask.Companion.instance().getMHandler().removeCallbacksAndMessages(null);
        // Ends the shared bus stream that subscribeAvatarUpdate listens on.
        RxBus.INSTANCE.complete();
        super.onDestroy();
    }

    // 从用户信息中读取各服务器地址
    private void initServerUrls() {
        // Every address is read again from UserSession's stored user info and overwrites the
        // global ServerConfig field used by other code.
        ServerConfig.fileUploadUrl = UserSession.INSTANCE.getUserInfo(this).getFile_upload_server();
        ServerConfig.offlineInfoUrl = UserSession.INSTANCE.getUserInfo(this).getOfflineinfo_url();
        ServerConfig.historyUrl = UserSession.INSTANCE.getUserInfo(this).getHistory_url();
        ServerConfig.webImServer = UserSession.INSTANCE.getUserInfo(this).getWebim_server();
        ServerConfig.fileServer = UserSession.INSTANCE.getUserInfo(this).getFile_server();
        String fileUploadToken = UserSession.INSTANCE.getUserInfo(this).getFile_upload_token();
        // A null or empty token leaves the existing CommonString.token value unchanged.
        if (!TextUtils.isEmpty(fileUploadToken)) {
            CommonString.token = fileUploadToken;
        }
    }

    //同步cookies
    private void syncCookies() {
        // With the legacy cookie API, CookieSyncManager.createInstance must run before getInstance
        // is called further down.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session and persistent cookies are both cleared, so the only cookie left is the current
        // session token.
        cookieManager.removeSessionCookie();// 移除
        cookieManager.removeAllCookie();
        // The value has the form "token=<session token>" and is set on the API host for WebView
        // requests.
        String token = "token=" + UserSession.INSTANCE.getToken(this);
        cookieManager.setCookie("http://api.campus.example/", token);
        // Flushes the cookie change so WebViews see it.
        CookieSyncManager.getInstance().sync();
    }

    // 加载当前登录用户的全部聊天列表
    private void loadChatList() {

        // Runs two requests in order. The first observable emits "success" from after, and flatMap
        // then issues the offline-message request. The observer's onComplete fires only after the
        // inner observable completes. A failed teacher request only logs and the chain continues.
        // A failed offline request goes to onError, so onComplete and the refresh event are
        // skipped.
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                OkHttpTask.get()
                        .url("http://api.campus.example/im/getteacherchatlist")
                        .build()
                        .queue(new NormalCallBack<BaseModel<List<TeacherModel>>>() {
                            public void handle(BaseModel<List<TeacherModel>> rawModel, Integer requestId) {
                                // A missing or empty list returns without saving anything and
                                // without starting the WebSocket service; the chain still goes on
                                // through after.
                                if (rawModel == null ||
                                        rawModel.getData() == null ||
                                        rawModel.getData().size() == 0) {

                                    return;
                                }


                                // Maps each teacher to a database row: the IM teacher id becomes
                                // userid and the course name is stored as identity.
                                List<TeacherDbModel> teacherDbModels = new ArrayList<TeacherDbModel>();

                                List<TeacherModel> teacherModels = rawModel.getData();
                                for (TeacherModel teacherModel : teacherModels) {
                                    TeacherDbModel teacherDbModel = new TeacherDbModel();
                                    teacherDbModel.setName(teacherModel.getTeacher_name());
                                    teacherDbModel.setAvatar(teacherModel.getTeacher_photo());
                                    teacherDbModel.setSex(teacherModel.getTeacher_sex());
                                    teacherDbModel.setUserid(teacherModel.getIm_teacher_id());
                                    teacherDbModel.setIdentity(teacherModel.getCourse_name());
                                    teacherDbModels.add(teacherDbModel);
                                }
                                //保存到数据库
                                DbServiceUtil.getTeacherDbService().saveOrUpdate(teacherDbModels);

                                // 创建并启动service
                                startWebSocketService();
                            }

                            @Override
                            public void after(Integer requestID) {
                                // Emitting here rather than in handle lets the offline fetch run
                                // even when the teacher list was empty or the request failed.
                                emitter.onNext("success");
                                emitter.onComplete();
                            }

                            @Override
                            public void error(Call call, String error, Integer requestID) {
                                // Only logged; the emitter is not failed here.
                                Logger.info("teacher_list" + error);
                            }

                            @Override
                            public void success(BaseModel<List<TeacherModel>> o, Integer requestID) {
                                handle(o, requestID);
                            }
                        });
            }
        }).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {

                // Fetches messages that arrived while offline. recid and uid both carry the
                // student id, and school_code falls back to "" when the preference is unset.
                return Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(final ObservableEmitter<String> emitter) {
                        OkHttpTask.get()
                                .url(ServerConfig.offlineInfoUrl)
                                .param("recid", UserSession.INSTANCE.getUserInfo(MainActivity.this).getStu_id())
                                .param("school_code", PreferenceHelper.getPreference(MainActivity.this, "sp_key_school_id", ""))
                                .param("uid", UserSession.INSTANCE.getUserInfo(MainActivity.this).getStu_id())
                                .build()
                                .queue(new NormalCallBack<BaseModel<OffLineModel>>() {
                                    // Flattens every conversation's records into MessageDbModel
                                    // rows, then sorts and inserts them as one batch.
                                    private void saveOfflineMessages(List<OffLineModel.ListEntity> list) {

                                        List<MessageDbModel> messages = new ArrayList<>();

                                        for (OffLineModel.ListEntity offlineItem : list) {

                                            // sendId is the other party in the conversation, while
                                            // myId and chatRecid both come from tid, the logged-in
                                            // user.
                                            String sendId = String.valueOf(offlineItem.getSendid());
                                            int sendType = offlineItem.getSendtype();
                                            String myId = String.valueOf(offlineItem.getTid());    //当前登录用户的id
                                            // 聊天消息页面单聊与聊天列表页面群聊的字段id ,recid 都设置为当前登录用户的id
                                            String chatRecid = String.valueOf(offlineItem.getTid());
                                            String type;

                                            List<OffLineModel.ListEntity.RecordEntity> recordEntityList = offlineItem.getRecord();
                                            for (OffLineModel.ListEntity.RecordEntity record : recordEntityList) {
                                                type = String.valueOf(record.getType());
                                                String msgId = record.getMsgid();
                                                MessageDbModel messageModel = new MessageDbModel();
                                                messageModel.setMsgid(msgId);  // 设置唯一id
                                                messageModel.setContent(record.getData());
                                                messageModel.setDate(record.getCreated());
                                                messageModel.setIsPlay(false);
                                                messageModel.setProgress(100);
                                                messageModel.setIsResend(false);
                                                messageModel.setIsGroup(1); // 固定为1

                                                messageModel.setSendType(sendType);
                                                messageModel.setStatus(1);
                                                messageModel.setType(type);
                                                messageModel.setPType(offlineItem.getPtype());
                                                messageModel.setVoice_length(record.getVoice_length()); //设置语音长度

                                                //聊天列表页面群聊条目id和单聊页面的id一致，都设置为登录用户id
                                                if (sendType == 2) {
                                                    messageModel.setFromMe(true);
                                                    messageModel.setSendid(myId);
                                                    messageModel.setRecid(chatRecid);
                                                } else {
                                                    messageModel.setFromMe(false);
                                                    messageModel.setSendid(sendId);
                                                    messageModel.setRecid(myId);
                                                }
                                                //是否已读
                                                if (type.equals("3")) {
                                                    messageModel.setIsRead(0);
                                                } else {
                                                    messageModel.setIsRead(1);
                                                }
                                                messages.add(messageModel);
                                            }
                                        }
                                        // Sorted with CommonUtils.sortByDate so the batch is
                                        // inserted in date order.
                                        CommonUtils.sortByDate(messages);
                                        // 批量插入
                                        DbUtils.getInstance().insertMessageList2Table(messages);

                                    }


                                    public void handle(BaseModel<OffLineModel> rawModel, Integer requestId) {
                                        // A missing list or an empty list stores nothing; after
                                        // still emits, so the chain completes normally.
                                        if (rawModel.getData() == null || rawModel.getData().getList() == null ||
                                                rawModel.getData().getList().size() == 0) {
                                            return;
                                        }
                                        saveOfflineMessages(rawModel.getData().getList());
                                    }

                                    @Override
                                    public void error(Call call, String error, Integer requestID) {
                                        // tryOnError sends the failure downstream; on an emitter
                                        // that has already terminated it does nothing instead of
                                        // throwing.
                                        emitter.tryOnError(new Exception(error));
                                    }

                                    @Override
                                    public void after(Integer requestID) {
                                        // If error already terminated the emitter, these calls are
                                        // ignored, so onComplete is not reached after a failure.
                                        emitter.onNext("success");
                                        emitter.onComplete();
                                    }

                                    @Override
                                    public void success(BaseModel<OffLineModel> o, Integer requestID) {
                                        handle(o, requestID);
                                    }

                                });

                    }
                });
            }
        })   // 拉取离线的信息
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i("aaa", "onSubscribe: ");
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i("aaa", "onNext: ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("aaa", "onError: ");
                    }

                    @Override
                    public void onComplete() {
                        Log.i("aaa", "onComplete: ");

                        // 离线消息已存入数据库，发送事件通知
                        RxBus.INSTANCE.post(new RxBus.MsgEvent(RequestCodes.instance.getContactRefreshCode(), null));

                    }
                });


    }

    private void initDb() {
        // Gives each student a separate database file, e.g. student id 1001 opens
        // "BEI_XIN_ONLINE_1001".
        DbCore.init(this, "BEI_XIN_ONLINE_" + UserSession.INSTANCE.getUserInfo(this).getStu_id());
        DbCore.enableQueryBuilderLog();
    }

    private void startWebSocketService() {

        // Overwrites the static intent and registers it with AppManager before starting the
        // service.
        serviceIntent = new Intent(this, WebSocketService.class);

        // 注册service
        AppManager.registerService(serviceIntent);

        startService(serviceIntent);
    }


    private void subscribeAvatarUpdate() {

        // Reacts only to MsgEvents whose code equals the avatar-update code; every other event is
        // ignored.
        RxBus.INSTANCE.ofType(RxBus.MsgEvent.class).subscribe(new Consumer<RxBus.MsgEvent>() {
            @Override
            public void accept(RxBus.MsgEvent t) throws Exception {
                onAvatarUpdate(t);
            }

            public void onAvatarUpdate(RxBus.MsgEvent t) {
                if (t.getCode() == RequestCodes.instance.getAvatarUpdateCode()) {
                    setupUserAvatar();
                }
            }
        });
    }

    private void setupUserAvatar() {
        // The user info is read once. The click listener keeps this snapshot until setupUserAvatar
        // runs again on the next avatar-update event and replaces the listener.
        final UserInfoModel userInfo = UserSession.INSTANCE.getUserInfo(this);
        CommonUtils.loadAvatar(this,
                userInfo.getStu_name(),
                userInfo.getU_sex(),
                avatarView,
                userInfo.getU_avator(),
                20);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no avatar URL a tap does nothing; otherwise a one-item list goes to
                // PhotoPagerActivity under the "lists" extra.
                if (!TextUtils.isEmpty(userInfo.getU_avator())) {
                    ArrayList<String> lists = new ArrayList<>();
                    lists.add(userInfo.getU_avator());

                    Intent intent = new Intent(MainActivity.this, PhotoPagerActivity.class);
                    intent.putExtra("lists", lists);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Uses ids 1, 2, 4 and 5; id 3 is left out, so positions 0 to 3 map to those ids and position
     * 2 is the 学习 tab.
     */
    private void initBottomModels() {
        bottomModels.add(new BottomModel(1, "动态", getString(R.string.icon_dynamic),
                getString(R.string.icon_dynamic_selected), 0));
        bottomModels.add(new BottomModel(2, "私信", getString(R.string.icon_letter),
                getString(R.string.icon_letter_selected), 0));
        bottomModels.add(new BottomModel(4, "学习", getString(R.string.icon_find),
                getString(R.string.icon_find_selected), 0));
        bottomModels.add(new BottomModel(5, "我", getString(R.string.icon_me),
                getString(R.string.icon_me_selected), 0));
    }

    private void loadFragments() {
        // Creates one fragment per bottom model in list order, which keeps fragments aligned with
        // bottomModels. onComplete then shows the first tab and builds the navigation.
        Observable.fromIterable(bottomModels).map(new Function<BottomModel, BaseFragment>() {
            @Override
            public BaseFragment apply(BottomModel bottomModel) throws Exception {
                return toFragment(bottomModel);
            }

            private BaseFragment toFragment(BottomModel bottomModel) {
                return createFragment(bottomModel.getId());
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseFragment>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseFragment t) {
                addFragment(t);
            }

            private void addFragment(BaseFragment t) {
                fragments.add(t);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                // Runs first with previousIndex -1, so the first fragment is put in with replace.
                switchCurrentFragment();
                setupBottomNav();
            }
        });
    }

    /**
     * Ids 3 and any unknown id get a BlankFragment. For id 4 the term list is scanned for a term
     * whose current_term and current_year are both "1", and the last match wins. If nothing
     * matches, both values passed are null.
     */
    private BaseFragment createFragment(int id) {
        BaseFragment fragment;
        switch (id) {
            case 1:  //动态
                fragment = new MainFragment();
                break;
            case 2:
                fragment = new ContactIndexFragment();
                break;
            case 3: //随手记
                fragment = BlankFragment.newInstance("随手记");
                break;
            case 4:
                String school_term_id = null;
                String school_year_term = null;
                for (int k = 0; k < xueQiList.size(); k++) {
                    if (xueQiList.get(k).getCurrent_term().equals("1") &&
                            xueQiList.get(k).getCurrent_year().equals("1")) {
                        school_term_id = xueQiList.get(k).getSchool_term_id();
                        // Year and term are joined with two spaces, e.g. a school year value A and
                        // a term value B give "A  B".
                        school_year_term = xueQiList.get(k).getSchool_year() + "  " + xueQiList.get(k).getSchool_term();
                    }
                }
                fragment = XueXiFragment.XueXiFragmentFactory.newInstance(school_term_id, school_year_term);
                break;
            case 5:
                fragment = MeFragment.MeFragmentFactory.newInstance();
                break;
            default:
                fragment = BlankFragment.newInstance("动态");
                break;
        }
        return fragment;
    }

    private void setupBottomNav() {

        // The adapter is created only once; later calls just rebind the existing items.
        if (bottomRecyclerView.getAdapter() == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            linearLayoutManager.setAutoMeasureEnabled(true);
            bottomRecyclerView.setLayoutManager(linearLayoutManager);

            bottomRecyclerView.setAdapter(new BaseAdapter() {
                @Override
                public int getViewType(int position) {
                    return R.layout.item_bottom_navigator;
                }

                @Override
                public boolean isItemClickable() {
                    return true;
                }

                @Override
                public void onItemClick(View itemView, int position) {
                    // Tapping the tab that is already selected refreshes only on the first tab; on
                    // other tabs it does nothing.
                    if (currentIndex == position) {
                        if (position == 0) {
                            ((MainFragment) fragments.get(0)).refreshCurrentTab();
                        }
                    } else {
                        // previousIndex must take the old currentIndex before switching, because
                        // switchCurrentFragment hides the fragment at previousIndex.
                        previousIndex = currentIndex;
                        currentIndex = position;
                        switchCurrentFragment();
                        notifyDataSetChanged();
                        setTitleText(bottomModels.get(position).getName());

                        // The avatar appears only on the first tab.
                        if (position == 0) {
                            avatarView.setVisibility(View.VISIBLE);
                        } else {
                            avatarView.setVisibility(View.GONE);
                        }

                        // The right icon appears only at position 2, the 学习 tab whose
                        // XueXiFragment the term drawer updates.
                        if (position == 2) {
                            rightIconView.setVisibility(View.VISIBLE);
                            setRightIcon(getString(R.string.icon_right));
                        } else {
                            rightIconView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    return bottomModels.size();
                }

                @Override
                public void bindHolder(BaseViewHolder holder, int position) {
                    RelativeLayout rtv = (RelativeLayout) holder.findView(R.id.item_bottom_root);
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rtv.getLayoutParams();
                    // Splits the first value from getScreenSize evenly across the tabs; for
                    // example 1080 / 4 tabs = 270 per item.
                    layoutParams.width = DisplayUtil.getScreenSize(MainActivity.this)[0] / bottomModels.size();
                    rtv.setLayoutParams(layoutParams);
                    int textColor;
                    // The selected tab gets the highlight text colour and, further down, a grey
                    // background; the other tabs get dark text on white.
                    if (position == currentIndex) {
                        //选中颜色
                        textColor = getResources().getColor(R.color._007aff);
                    } else {
                        //未选中颜色
                        textColor = getResources().getColor(R.color._4a4a4a);
                    }

                    //选中视图的背景
                    int rtvBg;
                    if (position == currentIndex) {
                        rtvBg = getResources().getColor(R.color._f1f1f1);
                    } else {
                        rtvBg = getResources().getColor(R.color._ffffff);
                    }

                    //数量
                    int countVisibility = bottomModels.get(position).getCount() > 0 ? View.VISIBLE : View.GONE;
                    holder.setViewText(R.id.item_bottom_icon, getIconFor(currentIndex, position))
                            .setViewText(R.id.item_bottom_name, bottomModels.get(position).getName())
                            .setViewText(R.id.item_bottom_count, bottomModels.get(position).getCount() + "")
                            .setViewTextColor(R.id.item_bottom_icon, textColor)
                            .setViewTextColor(R.id.item_bottom_name, textColor)
                            .setViewVisibility(R.id.item_bottom_count, countVisibility)
                            .setViewBackground(R.id.item_bottom_root, rtvBg);
                }

                // Returns the selected icon for the current tab and the normal icon for every
                // other tab.
                private String getIconFor(int currentIndex, int position) {
                    return currentIndex == position ? bottomModels.get(position).getIcon_after() :
                            bottomModels.get(position).getIcon_before();
                }
            });

        } else {
            bottomRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void switchCurrentFragment() {
        // Does nothing while the fragment list is still shorter than currentIndex + 1, e.g. before
        // loadFragments has finished.
        if (fragments.size() > currentIndex) {
            // previousIndex -1 passes null as last, which takes the replace path.
            showFragment(previousIndex >= 0 ? fragments.get(previousIndex) : null, fragments.get(currentIndex));
        }
    }

    public void showFragment(BaseFragment last, BaseFragment des) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first display replaces whatever is in id_content. After that, the old fragment is
        // hidden and the new one is added once and later only shown. Fragments therefore stay in
        // the manager and keep their state.
        if (last == null) {
            if (des != null) {
                transaction.replace(R.id.id_content, des);
                transaction.commit();
            }
        } else {
            if (!des.isAdded()) {
                transaction.hide(last)
                        .add(R.id.id_content, des)
                        .commit();
            } else {
                transaction.hide(last)
                        .show(des)
                        .commit();
            }
        }
    }

    private void setupDrawer() {
        // Locking the drawer closed stops swipe gestures, so only toggleDrawer opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        rightRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rightRecyclerView.setAdapter(new BaseAdapter() {
            @Override
            public int getViewType(int position) {
                return R.layout.item_rihgt_layout;
            }

            @Override
            public boolean isItemClickable() {
                return true;
            }

            @Override
            public void onItemClick(View itemView, int position) {
                // Tapping the term that is already selected does nothing and leaves the drawer
                // open.
                if (selectedTermIndex != position) {
                    selectedTermIndex = position;
                    // The title here joins year and term with no separator. fragments index 2 is
                    // the XueXiFragment because of the order in initBottomModels.
                    notifyDataSetChanged();
                    ((XueXiFragment) fragments.get(2)).setTitleAndLoad(xueQiList.get(position).getSchool_term_id(), (xueQiList.get(position).getSchool_year() + xueQiList.get(position).getSchool_term()));
                    drawerLayout.closeDrawer(rightLayout);
                }
            }

            @Override
            public int getItemCount() {
                return xueQiList.size();
            }

            @Override
            public void bindHolder(BaseViewHolder holder, int position) {
                TextView tv = (TextView) holder.findView(R.id.tv);
                tv.setText(xueQiList.get(position).getSchool_year() + " " + xueQiList.get(position).getSchool_term());
                // Before any selection, the term flagged current on both year and term is
                // highlighted; after a selection, only the selected row is highlighted.
                if (selectedTermIndex == -1) {
                    if (xueQiList.get(position).getCurrent_term().equals("1") &&
                            xueQiList.get(position).getCurrent_year().equals("1")) {
                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color._007AFF));
                    } else {
                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color._4a4a4a));
                    }
                } else {
                    if (selectedTermIndex == position) {
                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color._007AFF));
                    } else {
                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color._4a4a4a));
                    }
                }

            }
        });
    }

    @Override
    public void toggleDrawer() {
        // Does nothing if the drawer layout has not been found yet.
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(rightLayout)) {
                drawerLayout.openDrawer(rightLayout);
            } else {
                drawerLayout.closeDrawer(rightLayout);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        long currentTime;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                currentTime = System.currentTimeMillis();
                // A first press, or a press more than 2000 ms after the last toast, shows the
                // toast and consumes the key. Example: a press at 10000 ms shows the toast. A
                // press at 11500 ms is 1500 ms later, so the app exits. A press at 12500 ms would
                // be 2500 ms later and would show the toast again.
                if (currentTime - lastBackPressTime > 2000) {
                    showToast("再按一次退出程序");
                    lastBackPressTime = currentTime;
                    return true;
                } else {
                    // The exit flag is set after stopping the service. The finally block makes
                    // exitApp run even if stopping throws.
                    try {
                        stopService(serviceIntent);
                        WebSocketService.setExiting(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AppManager.getInstance().exitApp(this);
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts at 0, so the first press is always far more than 2000 ms later and shows the toast.
     */
    private long lastBackPressTime = 0;


    /**
     * Called from the term list's after callback, so xueQiList is already filled when the 学习
     * fragment is created. initBottomModels must run before loadFragments, which builds one
     * fragment per model.
     */
    void initMainViews() {
        setTitleText("示例大学");
        setupUserAvatar();
        avatarView.setVisibility(View.VISIBLE);
        initBottomModels();
        loadFragments();
        subscribeAvatarUpdate();
    }

    /**
     * The main views and the drawer are built only in this request's after callback, so the screen
     * stays bare until the request ends.
     */
    private void loadTermList() {

        OkHttpTask.get()
                .url("http://api.campus.example/user/getschooltermlist")
                .build()
                .queue(new NormalCallBack<BaseModel<List<XueQiModel>>>() {
                    public void handle(BaseModel<List<XueQiModel>> rawModel, Integer requestId) {

                        if (rawModel.getData() == null ||
                                rawModel.getData().size() == 0) {
                            return;
                        }

                        // Appends the terms. With an empty response the list stays empty, the
                        // drawer shows no rows and XueXiFragment gets null term values.
                        xueQiList.addAll(rawModel.getData());
                    }


                    @Override
                    public void after(Integer requestID) {
                        initMainViews();
                        setupDrawer();
                    }

                    @Override
                    public void error(Call call, String error, Integer requestID) {
                    }

                    @Override
                    public void success(BaseModel<List<XueQiModel>> o, Integer requestID) {
                        handle(o, requestID);
                    }

                });
    }

}
