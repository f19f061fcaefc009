/*
 * Runs a one-to-one chat screen for a single contact: it sends text and images over the inherited
 * webSocketService and shows them in a reversed RecyclerView backed by the messages list, which
 * keeps the newest message at index 0. Each outgoing message is first built locally with status 0,
 * stored through DbUtils and shown at once. A later "sendStatus" frame in onMessageReceived, or an
 * RxBus update event, then marks it sent or replaces it. History comes from the local database
 * page by page (pageIndex) and, once that runs dry, from the history endpoint page by page
 * (offset). onCreate must run initData before setupContent, because the title, the adapter and the
 * history calls all read contact and myId.
 */
package cn.belvavio.online.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belvavio.online.BaseContactActivity;
import cn.belvavio.online.BelvaVioApplication;
import cn.belvavio.online.R;
import cn.belvavio.online.adapter.BaseAdapter;
import cn.belvavio.online.adapter.BaseViewHolder;
import cn.belvavio.online.common.CommonString;
import cn.belvavio.online.common.ServerConfig;
import cn.belvavio.online.constants.RequestCodes;
import cn.belvavio.online.constants.RxBus;
import cn.belvavio.online.db.entity.MessageDbModel;
import cn.belvavio.online.db.entity.UnReadDbModel;
import cn.belvavio.online.db.helper.DbUtils;
import cn.belvavio.online.model.BaseModel;
import cn.belvavio.online.model.ContactModel;
import cn.belvavio.online.model.HistoryMsgModel;
import cn.belvavio.online.model.NormalCallBack;
import cn.belvavio.online.model.UploadFileModel;
import cn.belvavio.online.model.UserInfoModel;
import cn.belvavio.online.util.CommonUtils;
import cn.belvavio.online.util.Logger;
import cn.belvavio.online.util.PreferenceHelper;
import cn.belvavio.online.util.UserSession;
import cn.belvavio.online.widget.IconTextView;

import com.bravirio.okhttptask.OkHttpTask;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Relies on inherited members (webSocketService, onMessageReceived, findView, showToast,
 * setTitleText, bindUntilEvent) and handles the send and image button clicks itself.
 */
public class SocketContactActivity extends BaseContactActivity implements View.OnClickListener {

    SwipeRefreshLayout refreshLayout;
    RecyclerView messageList;
    IconTextView imageButton;
    TextView sendButton;
    EditText inputEdit;
    RelativeLayout rootLayout;
    LinearLayout bottomLayout;
    private BaseAdapter adapter;
    /**
     * Shared by the adapter, the send paths and the socket handler. It runs from newest at index 0
     * to oldest at the end, and the reversed layout manager turns that into newest at the bottom
     * of the screen.
     */
    private List<MessageDbModel> messages = new ArrayList<>();
    private DbUtils dbUtils;
    private String contactId,inputText,myId;
    private ContactModel contact;
    private UserInfoModel userInfo;

    /**
     * The local database page last requested; pull-to-refresh increments it before loadMoreHistory
     * reads that page.
     */
    private int pageIndex = 0;
    /**
     * Becomes false the first time a local page comes back empty; from then on pull-to-refresh
     * asks the server instead of the database.
     */
    private boolean hasMore = true;
    /**
     * Paging cursor for fetchRemoteHistory, replaced by the offset that each non-empty server page
     * returns; the value "-1" makes pull-to-refresh stop without sending a request.
     */
    private String offset = "0";

    /**
     * Swaps the send and image buttons: an empty field shows only the image button and makes send
     * unclickable, while any text shows the enabled send button instead.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private CharSequence lastText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Kept for afterTextChanged, which Android calls after onTextChanged for the same
            // edit.
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field after a send (onClick sets it to "") also ends up here and brings
            // the image button back.
            if (lastText.toString().length() == 0) {
                sendButton.setVisibility(View.GONE);
                imageButton.setVisibility(View.VISIBLE);
                sendButton.setTextColor(Color.parseColor("#CCCCCC"));
                sendButton.setClickable(false);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);
                sendButton.setTextColor(Color.parseColor("#D63E3E"));
                sendButton.setClickable(true);
            }
        }
    };

    /**
     * Builds an outgoing row for the list and the database: sent from myId to contactId, status 0
     * (pending), not a resend, progress 0, marked read and stamped with the current time in
     * milliseconds; level is stored as the voice length.
     */
    private MessageDbModel buildMessage(String content, String type, String msgId, int level) {
        MessageDbModel message = new MessageDbModel();
        message.setMsgid(msgId);
        message.setFromMe(true);
        message.setIsResend(false);
        message.setSendid(String.valueOf(myId));
        message.setRecid(contactId);
        message.setStatus(0);
        message.setContent(content);
        message.setType(type);
        message.setSendType(0);
        message.setIsGroup(0);
        message.setIsPlay(false);
        message.setProgress(0);
        message.setPType(0);
        message.setIsRead(1);
        message.setVoice_length(level);
        message.setDate(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    /**
     * Only the user's own rows carry the progress bar, resend icon and failure text; received rows
     * are left untouched. Status 0 shows the spinner. The resend flag shows the icon plus a
     * failure message chosen by type: "2" for an image, "3" for voice, and any other type quotes
     * the message text.
     */
    private void updateSendStatus(BaseViewHolder holder, MessageDbModel item, int position) {
        if (messages.get(position).getFromMe()) {
            final ProgressBar progressBar = (ProgressBar) holder.findView(R.id.progressbar);
            ImageView resend = (ImageView) holder.findView(R.id.sendStatus);
            TextView falseContent = (TextView) holder.findView(R.id.sendFalseContent);
            if (item.getStatus() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            if (item.getIsResend()) {
                resend.setVisibility(View.VISIBLE);
                falseContent.setVisibility(View.VISIBLE);
                if (item.getType().equals("2")) {
                    falseContent.setText("图片发送失败");
                } else if (item.getType().equals("3")) {
                    falseContent.setText("语音发送失败");
                } else {
                    falseContent.setText("可能由网络原因，\"" + item.getContent() + "\"的消息发送失败");
                }
                // The listener keeps the adapter position from bind time; notifyDataSetChanged
                // rebinds it whenever rows shift.
                resend.setOnClickListener(new ResendClickListener(position));
            } else {
                resend.setVisibility(View.GONE);
                falseContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a non-text frame (images use type "2") whose data is the already uploaded path. Unlike
     * sendText, it neither registers msgid as sending nor adds a row, so callers do both first. On
     * a resend, it resets the matching row to pending, clears its resend flag and progress, saves
     * it and redraws.
     */
    private void sendMessage(String img_url, String msgid, final String type, int voice_length, boolean isResend) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "message");
            jsonObject.put("client_id", BelvaVioApplication.getInstance().getClientId());
            //向链接内发送数据的操作
            jsonObject.put("data", img_url);
            jsonObject.put("type", type);
            jsonObject.put("rectype", "1");
            jsonObject.put("recid", contactId);
            jsonObject.put("msgid", msgid);
            jsonObject.put("is_group", "0");
            jsonObject.put("voice_length", voice_length);
            webSocketService.send(jsonObject.toString());
            if (isResend) {
                for (MessageDbModel message : messages) {
                    if (msgid.equals(message.getMsgid())) {
                        message.setStatus(0);
                        message.setIsResend(false);
                        message.setProgress(0);
                        dbUtils.saveOrUpdateMessage(message);
                        messageList.getAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a type "1" text frame after registering msgid with the service as sending. A resend
     * only resets the existing row with that msgid. A new send builds a row, puts it at index 0
     * (the bottom of the reversed list) and inserts it into the database.
     */
    private void sendText(String text, String msgid, boolean isResend) {
        webSocketService.addSendingMsgId(msgid);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "message");
            jsonObject.put("client_id", BelvaVioApplication.getInstance().getClientId());
            //向链接内发送数据的操作
            jsonObject.put("data", text);
            jsonObject.put("type", "1");
            jsonObject.put("rectype", "1");
            jsonObject.put("recid", contactId);
            jsonObject.put("msgid", msgid);
            jsonObject.put("is_group", 0);
            jsonObject.put("voice_length", 0);
            webSocketService.send(jsonObject.toString());
            if (isResend) {
                for (MessageDbModel message : messages) {
                    if (msgid.equals(message.getMsgid())) {
                        message.setStatus(0);
                        message.setIsResend(false);
                        dbUtils.saveOrUpdateMessage(message);
                        messageList.getAdapter().notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                MessageDbModel message = buildMessage(text, "1", msgid, 0);
                messages.add(0, message);
                dbUtils.insertMessage2Table(message);
                refreshAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hit test in raw screen coordinates with inclusive edges. For example, a bar at (0, 1800)
     * measuring 1080 by 120 contains a touch at (500, 1850) but not one at (500, 1700). A null
     * view counts as not touched.
     */
    private boolean isTouchInView(View view, int touchX, int touchY) {
        boolean isTouch = false;
        if (view != null) {
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            if (touchY >= y && touchY <= y + height && touchX >= x && touchX <= x + width) {
                isTouch = true;
            }
        }
        return isTouch;
    }

    /**
     * Uploads a local image on the io scheduler, then on the main thread stores the returned file
     * path for msgid and sends the image frame. The OkHttpTask callback ends the Single: a
     * non-null model succeeds with its file_path, while a null model or a network error fails it.
     */
    private void uploadImage(final String msgid, final String imagePath) {
        Logger.info("img_url =" + imagePath);
        Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) {
                // An empty path fails straight away with an error.
                if (TextUtils.isEmpty(imagePath)){
                    emitter.onError(new Exception("empty"));
                }else if (imagePath.startsWith("http:")) {
                    emitter.onSuccess(imagePath);
                }
                OkHttpTask.upload().url(ServerConfig.fileUploadUrl).file(imagePath).
                        header("token", CommonString.token).build().queue(new NormalCallBack<BaseModel<UploadFileModel>>() {
                    public void onUploadResult(BaseModel<UploadFileModel> model, Integer requestCode) {
                        if (model != null){
                           // The value emitted is the server's file_path, which becomes the
                           // frame's data field in sendMessage.
                           emitter.onSuccess(model.getData().getFile_path());
                        }else{
                            emitter.onError(new Exception("error"));
                        }
                    }

                    @Override
                    public void error(Call call, String error, Integer requestCode) {
                        emitter.onError(new Exception(error));
                    }

                    @Override
                    public void success(BaseModel<UploadFileModel> o, Integer requestCode) {
                        onUploadResult(o, requestCode);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Object o) {
                // The Single is raw-typed here, so the uploaded path is cast back to String.
                onUploadComplete((String) o);
            }


            public void onUploadComplete(String result) {
                // The server path is stored against msgid before the frame goes out.
                dbUtils.updateImgOrAudioUrl(msgid,result);
                sendMessage(result, msgid, "2", 0, false);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_contact);
        setFullScreen(false);
        // dbUtils must exist before the listeners and the history load use it. initData fills
        // contact and the ids that setupContent needs, and subscribeEvents is registered before
        // the first history load.
        dbUtils = DbUtils.getInstance();
        initViews();
        initData();
        subscribeEvents();
        setupContent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send_btn:
                // Input is trimmed. Empty input, or more than 340 characters, is rejected with a
                // toast and the field is kept so the user can edit it.
                inputText = inputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(inputText)) {
                    showToast("请输入内容");
                } else if (inputText.length() > 340) {
                    showToast("不能超过340字");
                } else {
                        sendText(inputText, generateMsgId(), false);
                    // Clearing the field fires textWatcher, which swaps the image button back in.
                    inputEdit.setText("");
                }
                break;
            case R.id.imImage:
                //来自相册
                PhotoPicker.builder().setPhotoCount(1).setShowCamera(true).setShowGif(true).setPreviewEnabled(true).start(this, PhotoPicker.REQUEST_CODE);
                break;
        }
    }


    /**
     * Runs after initData, because the title, the listeners and the first history page all read
     * contact or contactId.
     */
    private void setupContent() {
        setTitleText(contact.getName());
        initListeners();
        loadHistory();
    }

    private void initListeners() {
        inputEdit.addTextChangedListener(textWatcher);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color._007AFF));
        // Pull-to-refresh chooses one of three sources: the next local page while hasMore holds,
        // nothing once the server offset is "-1", or otherwise the next server page. The two local
        // branches hide the spinner themselves after 500 ms; the server branch hides it in the
        // request's after callback.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasMore) {
                    // pageIndex only advances while it is below the count DbUtils reports for this
                    // contact; at that limit the gesture just hides the spinner.
                    if (pageIndex < dbUtils.getMessageCountById(contactId)) {
                        pageIndex++;
                        loadMoreHistory();
                    }
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    },500);
                } else if ("-1".equals(offset)) {
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    },500);
                } else {
                    fetchRemoteHistory();
                }
            }
        });

    }

    /**
     * Creates the adapter and a reverseLayout LinearLayoutManager on the first call, and only
     * notifies on later calls. With reverseLayout, position 0 (the newest message) sits at the
     * bottom and higher positions move up the screen.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new BaseAdapter() {
                @Override
                public int getViewType(int position) {
                    // The layout id doubles as the view type: own messages use the send layout,
                    // others the receive layout.
                    return messages.get(position).getFromMe() ? R.layout.item_chat_send_layout : R.layout.item_chat_rec_layout;
                }

                @Override
                public void bindHolder(BaseViewHolder holder, int position) {
                    TextView date = (TextView) holder.findView(R.id.date);
                    TextView name = (TextView) holder.findView(R.id.name);
                    TextView textMessage = (TextView) holder.findView(R.id.text_message);
                    ImageView imageMessage = (ImageView) holder.findView(R.id.img_message);
                    ImageView avatar = (ImageView) holder.findView(R.id.avatar);

                    // Because the list runs newest first, position - 1 is the next newer message.
                    // A timestamp is shown on the newest row, on the oldest row, and on any row
                    // whose newer neighbour came more than 60 s later. For example, with dates
                    // 1000000 and 1090000 ms the gap is 90000 > 60000, so the older row shows its
                    // time.
                    if (position > 0) {
                        if (position == messages.size() - 1) {
                            date.setVisibility(View.VISIBLE);
                            // Dates are millisecond strings; parseLong throws
                            // NumberFormatException on anything else.
                            date.setText(CommonUtils.formatTimeAgo(String.valueOf(Long.parseLong(messages.get(position).getDate()))));
                        } else {
                            if ((Long.parseLong(messages.get(position - 1).getDate()) - (Long.parseLong(messages.get(position).getDate())) > 1000 * 60)) {
                                date.setVisibility(View.VISIBLE);
                                date.setText(CommonUtils.formatTimeAgo(String.valueOf(Long.parseLong(messages.get(position).getDate()))));
                            } else {
                                date.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        date.setVisibility(View.VISIBLE);
                        date.setText(CommonUtils.formatTimeAgo(String.valueOf(Long.parseLong(messages.get(position).getDate()))));
                    }

                    // Own rows take the session user's name and avatar, and other rows take the
                    // contact's.
                    if (messages.get(position).getFromMe()) {
                        name.setText(userInfo.getStu_name());
                            CommonUtils.loadAvatar(SocketContactActivity.this,userInfo.getStu_name(),userInfo.getU_sex(),avatar,userInfo.getU_avator(),20);
                    } else {
                        name.setText(contact.getName());
                        CommonUtils.loadAvatar(SocketContactActivity.this,contact.getName(),contact.getSex(),avatar,contact.getAvatar(),20);
                    }

                    // Content and send status are filled here for type "1" (text) and type "2"
                    // (image).
                    switch (messages.get(position).getType()) {
                        case "1":
                            textMessage.setVisibility(View.VISIBLE);
                            imageMessage.setVisibility(View.GONE);
                            textMessage.setText(messages.get(position).getContent());
                            updateSendStatus(holder, messages.get(position), position);
                            break;
                        case "2":
                            textMessage.setVisibility(View.GONE);
                            imageMessage.setVisibility(View.VISIBLE);
                            String img_url;
                            // For messages sent here, an image's content is the local path; for
                            // others it is a URL. Content with an http or file prefix, or naming
                            // an existing local file, is loaded directly; otherwise the row falls
                            // back to its httpUrl.
                            if (messages.get(position).getContent().startsWith("http") || messages.get(position).getContent().startsWith("file")) {
                                img_url = messages.get(position).getContent();
                            } else if (CommonUtils.fileExists(messages.get(position).getContent())) {
                                img_url = messages.get(position).getContent();
                            } else {
                                img_url = messages.get(position).getHttpUrl();
                            }
                            CommonUtils.loadImage(SocketContactActivity.this, img_url, imageMessage);
                            // The pager index comes from DbUtils, so it matches the list that
                            // getMsgImgs builds in PhotoClickListener rather than the adapter
                            // position.
                            imageMessage.setOnClickListener(new PhotoClickListener(dbUtils.getImgPosition(messages.get(position).getMsgid(), contactId)));
                            updateSendStatus(holder, messages.get(position), position);
                            break;
                    }
                }

                @Override
                public boolean isItemClickable() {
                    return false;
                }

                @Override
                public int getItemCount() {
                    return messages.size();
                }


            };
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
            messageList.setLayoutManager(layoutManager);
            messageList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the first local page. An empty page starts a remote fetch and clears hasMore, so later
     * pulls go to the server.
     */
    private void loadHistory() {
        List<MessageDbModel> historyMessages = dbUtils.getHistoryMessage(contactId, pageIndex);
        if (historyMessages.size() == 0) {
            fetchRemoteHistory();
            hasMore = false;
        }
        // Local rows go in at the front, the newest end; the asynchronous remote fetch appends its
        // rows later.
        messages.addAll(0, historyMessages);
        removeDuplicates();
        refreshAdapter();
        messageList.scrollToPosition(messages.size());
    }

    /**
     * Same as loadHistory, except the page is appended at the end, where older messages belong in
     * this newest-first list.
     */
    private void loadMoreHistory() {
        List<MessageDbModel> historyMessages = dbUtils.getHistoryMessage(contactId, pageIndex);
        if (historyMessages.size() == 0) {
            fetchRemoteHistory();
            hasMore = false;
        }
        messages.addAll(historyMessages);
        removeDuplicates();
        refreshAdapter();
    }

    /**
     * Keeps the first copy of each message in order, using MessageDbModel's equals and hashCode.
     * For example, [A, B, A2, C] with A2 equal to A becomes [A, B, C]. The same list object is
     * refilled, so every reader of messages sees the result.
     */
    private void removeDuplicates() {
        HashSet<MessageDbModel> seen = new HashSet<>();
        List<MessageDbModel> news = new ArrayList<>();
        for (MessageDbModel message : messages) {
            if (seen.add(message)) {
                news.add(message);
            }
        }
        messages.clear();
        messages.addAll(news);
    }

    private void initData() {
        // contact comes from the "teacher_model" extra, which must be present.
        contact = (ContactModel) getIntent().getExtras().getSerializable("teacher_model");
        contactId = contact.getUserid();
        userInfo = UserSession.INSTANCE.getUserInfo(this);
        // myId is used as the sender of outgoing rows and as the recid and uid of history
        // requests.
        myId = UserSession.INSTANCE.getImId(this);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findView(R.id.rlvRefresh);
        messageList = (RecyclerView) findView(R.id.rlvMsg);
        imageButton = (IconTextView) findView(R.id.imImage);
        sendButton = (TextView) findView(R.id.chat_send_btn);
        inputEdit = (EditText) findView(R.id.imChatInput);
        rootLayout = (RelativeLayout) findView(R.id.rootView);
        bottomLayout = (LinearLayout) findView(R.id.im_bottom);
        sendButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
    }

    /**
     * Opens the photo pager over every image of this conversation from the database, starting at
     * the index computed at bind time.
     */
    private class PhotoClickListener implements View.OnClickListener {

        private int position;

        public PhotoClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ArrayList<String> imageUrls = dbUtils.getMsgImgs(String.valueOf(contactId));
            Intent intent = new Intent(SocketContactActivity.this, PhotoPagerActivity.class);
            intent.putExtra("lists", imageUrls);
            intent.putExtra("list_position", position);
            startActivity(intent);
        }
    }

    /**
     * Resends the message at the position captured at bind time. Text goes back through sendText.
     * An image with a stored httpUrl only resends the socket frame. An image without one is reset
     * to pending and uploaded again from its local content path.
     */
    private class ResendClickListener implements View.OnClickListener {
        private int position;

        public ResendClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (messages.get(position).getType().equals("1")) {
                sendText(messages.get(position).getContent(), messages.get(position).getMsgid(), true);
            } else if (messages.get(position).getType().equals("2")) {
                if (!TextUtils.isEmpty(messages.get(position).getHttpUrl())) {
                    webSocketService.addSendingMsgId(messages.get(position).getMsgid());
                    sendMessage(messages.get(position).getHttpUrl(), messages.get(position).getMsgid(), "2", 0, true);
                } else {
                    // Finds the row by msgid, saves it as pending and redraws, then restarts the
                    // upload, which sends the frame when it completes.
                    for (MessageDbModel message : messages) {
                        if (messages.get(position).getMsgid().equals(message.getMsgid())) {
                            webSocketService.addSendingMsgId(messages.get(position).getMsgid());
                            message.setStatus(0);
                            message.setIsResend(false);
                            message.setProgress(0);
                            dbUtils.saveOrUpdateMessage(message);
                            messageList.getAdapter().notifyDataSetChanged();
                            uploadImage(messages.get(position).getMsgid(), messages.get(position).getContent());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Concatenates the school id preference, myId, contactId and the current time in milliseconds,
     * so ids within one conversation differ only by the clock reading.
     */
    private String generateMsgId() {
        return (String.valueOf(PreferenceHelper.getPreference(this, "sp_key_school_id", "") + myId + contactId)) + System.currentTimeMillis();
    }

    private void subscribeEvents() {
        // Listens on RxBus until the activity is destroyed. An event with the message-update code
        // carries a MessageDbModel under "msg". The row with the same msgid is replaced in place
        // and redrawn; an msgid that is not in the list is ignored.
        RxBus.INSTANCE.ofType(RxBus.MsgEvent.class).compose(this.<RxBus.MsgEvent>bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new Consumer<RxBus.MsgEvent>() {
            @Override
            public void accept(RxBus.MsgEvent msgEvent) {
                handleEvent(msgEvent);

            }

            public void handleEvent(RxBus.MsgEvent event) {
                if (event.getCode() == RequestCodes.instance.getMessageUpdateCode()) {
                    MessageDbModel message = (MessageDbModel) event.getBundle().getSerializable("msg");
                    if (message != null) {
                        int index = 0;
                        for (MessageDbModel entity : messages) {
                            if (entity.getMsgid().equals(message.getMsgid())) {
                                messages.set(index, message);
                                messageList.getAdapter().notifyDataSetChanged();
                                break;
                            }
                            index++;
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests the page of server history after offset for the pair of myId and contactId. Only a
     * non-empty list moves offset forward and gets merged; an empty list leaves offset as it was.
     * The after callback hides the refresh spinner.
     */
    private void fetchRemoteHistory() {
        OkHttpTask.get().url(ServerConfig.historyUrl)
                .param("is_group", "0")
                .param("offset", offset)
                .param("recid", myId)
                .param("sendid", contactId)
                .param("school_code", PreferenceHelper.getPreference(this, "sp_key_school_id", ""))
                .param("uid", myId)
                .build()
                .queue(new NormalCallBack<BaseModel<HistoryMsgModel>>() {


                    @Override
                    public void after(Integer requestCode) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void error(Call call, String error, Integer requestCode) {

                    }

                    @Override
                    public void success(BaseModel<HistoryMsgModel> response, Integer requestCode) {
                        onHistoryLoaded(response, requestCode);
                    }


                    public void onHistoryLoaded(BaseModel<HistoryMsgModel> historyResponse, Integer requestCode) {
                        if (historyResponse.getData() != null && historyResponse.getData().getList() != null) {
                            if (historyResponse.getData().getList().size() == 0) {
                                return;
                            }
                            offset = historyResponse.getData().getOffset();
                            parseHistory(historyResponse.getData().getList());
                        }
                    }

                    // Turns server entries into stored rows marked delivered (status 1, progress
                    // 100) and not resent. The sender decides the direction: sendid equal to myId
                    // gives an own message to contactId, and sendid equal to contactId gives a
                    // received one. Voice entries (type "3") start unread, others read. The rows
                    // are appended at the older end, deduplicated and saved, and the newest list
                    // entry is written once more.
                    private void parseHistory(List<HistoryMsgModel.ListEntity> result) {
                        List<MessageDbModel> dbModels = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            MessageDbModel model = new MessageDbModel();
                            String type = String.valueOf(result.get(i).getType());
                            model.setMsgid(result.get(i).getMsgid());
                            model.setContent(result.get(i).getData());
                            model.setDate(result.get(i).getCreated());
                            // An empty voice_length becomes 0; any other value must parse as an
                            // int.
                            if (!TextUtils.isEmpty(result.get(i).getVoice_length())) {
                                model.setVoice_length(Integer.parseInt(result.get(i).getVoice_length()));
                            } else {
                                model.setVoice_length(0);
                            }
                            model.setPType(result.get(i).getPtype());
                            model.setStatus(1);
                            model.setIsGroup(1);
                            model.setIsResend(false);
                            model.setIsPlay(false);
                            model.setProgress(100);
                            model.setType(type);
                            if (result.get(i).getSendid().equals(myId)) {
                                model.setFromMe(true);
                                model.setSendType(2);
                                model.setRecid(contactId);
                                model.setSendid(String.valueOf(myId));
                            } else if (result.get(i).getSendid().equals(contactId)) {
                                model.setFromMe(false);
                                model.setSendType(1);
                                model.setRecid(myId);
                                model.setSendid(String.valueOf(contactId));
                            }
                            if ("3".equals(type)) {
                                model.setIsRead(0);
                            } else {
                                model.setIsRead(1);
                            }
                            dbModels.add(model);
                        }
                        messages.addAll(dbModels);
                        removeDuplicates();
                        dbUtils.insertAllMsg2Table(dbModels);
                        // messages is not empty here, since the caller returns early on an empty
                        // server list.
                        dbUtils.insertMessage2Table(messages.get(0));
                        refreshAdapter();
                        // The contact's unread count is updated only when DbUtils already has a
                        // record for this sender.
                        if (dbUtils.isHaveSendId(contactId)) {
                            dbUtils.updateUnreadNum(contactId);
                        }
                    }
                });
    }

    /**
     * Handles raw socket frames by their cmd field; other commands are ignored and parse errors
     * are printed. "fromMsg" carries a new message, and "sendStatus" reports on one sent from
     * here.
     */
    @Override
    protected void onMessageReceived(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String cmd = jsonObject.optString("cmd");
            if ("fromMsg".equals(cmd)) {
                int sendType = jsonObject.optInt("sendtype");
                String sendid = jsonObject.optString("sendid");
                String msgId = jsonObject.optString("msgid");
                String type = jsonObject.optString("type");
                String tid = jsonObject.optString("tid");
                MessageDbModel message = new MessageDbModel();
                message.setMsgid(jsonObject.optString("msgid"));
                message.setContent(jsonObject.optString("data"));
                message.setType(type);
                message.setStatus(1);
                message.setIsResend(false);
                message.setIsGroup(1);
                message.setSendType(1);
                message.setIsPlay(false);
                message.setPType(jsonObject.optInt("ptype"));
                message.setVoice_length(jsonObject.optInt("voice_length"));
                message.setProgress(100);
                // sendtype 1 means the frame came from sendid to this user; any other value is
                // treated as this user's own message to tid.
                if (sendType == 1) {
                    message.setFromMe(false);
                    message.setSendid(sendid);
                    message.setRecid(String.valueOf(myId));
                } else {
                    message.setFromMe(true);
                    message.setSendid(String.valueOf(myId));
                    message.setRecid(tid);
                }
                if (type.equals("3")) {
                    message.setIsRead(0);
                } else {
                    message.setIsRead(1);
                }
                message.setDate(String.valueOf(System.currentTimeMillis()));
                // The row is shown only when the other party is the open contact, and then an
                // unread record with flag 0 is written if DbUtils already knows that party.
                // Messages for other chats skip the list but still reach the database below.
                if (sendType == 1) {
                    if (sendid.equals(contactId)) {
                        messages.add(0, message);
                        if (dbUtils.isHaveSendId(sendid)) {
                            dbUtils.insertUnread2Table(new UnReadDbModel(sendid, msgId, 0));
                        }
                    }
                } else {
                    if (tid.equals(contactId)) {
                        messages.add(0, message);
                        if (dbUtils.isHaveSendId(tid)) {
                            dbUtils.insertUnread2Table(new UnReadDbModel(tid, msgId, 0));
                        }
                    }
                }
                // Stored once per msgid, whichever conversation the message belongs to.
                if (!dbUtils.isHaveMsgId(msgId)) {
                    dbUtils.insertMessage2Table(message);
                }
                refreshAdapter();
            } else if ("sendStatus".equals(cmd)) {
                try {
                    String msgid = jsonObject.optString("msgid");
                    int status = jsonObject.optInt("status");
                    // Only status 1 is acted on: the matching row becomes sent, loses its resend
                    // flag and is saved, and its progress is set to 100 after the save. The
                    // adapter check covers frames that arrive before refreshAdapter has first run.
                    if (status == 1) {
                        for (MessageDbModel message : messages) {
                            if (msgid.equals(message.getMsgid())) {
                                if (message.getStatus() == 0) {
                                    message.setStatus(1);
                                }
                                if (message.getIsResend()) {
                                    message.setIsResend(false);
                                }
                                dbUtils.saveOrUpdateMessage(message);
                                message.setProgress(100);
                                if (messageList.getAdapter() != null) {
                                    messageList.getAdapter().notifyDataSetChanged();
                                }
                                if (!dbUtils.isHaveMsgId(msgid)) {
                                    dbUtils.insertMessage2Table(message);
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch outside the bottom input bar hides the keyboard, and the event is still
        // dispatched normally so the list keeps receiving taps.
        int touchX = (int) ev.getRawX();
        int touchY = (int) ev.getRawY();
        if (!isTouchInView(bottomLayout, touchX, touchY)) {
            CommonUtils.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(ev);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts successful results for the photo picker's request code or for 666; a null intent
        // is ignored.
        if (resultCode == RESULT_OK && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666)) {
            if (data == null) {
                return;
            }
            List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            // Only the first selected path is used, matching the picker's limit of one photo.
            final String photoPath = photos.get(0);
            String msgid = generateMsgId();
            Logger.info("WebSocketService msg_id = " + msgid);
            // The row shows the local path right away while the upload runs. The msgid is
            // registered as sending before uploadImage, which sends the frame once the server
            // returns the file path.
            MessageDbModel message = buildMessage(photoPath, "2", msgid, 0);
            messages.add(0, message);
            dbUtils.insertMessage2Table(message);
            webSocketService.addSendingMsgId(msgid);
            refreshAdapter();
            uploadImage(msgid,photoPath);
        }
    }

}
