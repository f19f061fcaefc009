/*
 * Shows the signed-in student's records page. It sets the layout and toolbar title, reads the
 * stored user info from UserSession once, and copies seven of its fields into matching TextViews.
 * Views are fetched through findCachedViewById, so each id that is found is looked up only once.
 */
package cn.belvavio.online.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.belvavio.online.BaseToolBarActivity;
import cn.belvavio.online.R;
import cn.belvavio.online.model.UserInfoModel;
import cn.belvavio.online.util.UserSession;

import java.util.HashMap;

public final class MeXuejiXinxiActivity extends BaseToolBarActivity {

    private UserInfoModel userInfo;
    /**
     * Created lazily on the first lookup; maps a view id to the view found for it.
     */
    private HashMap<Integer, View> viewCache;

    // Looks a view up once and caches it by id.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null entry reads as absent here, whether the id was never cached or its lookup failed,
        // so an id not in the layout is searched again on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuejixinxi);
        setToolbarTitle("学籍档案");

        // May be null; each setText below then receives null and leaves its field blank instead of
        // failing.
        userInfo = UserSession.INSTANCE.getUserInfo(this);

        TextView nameView = (TextView) findCachedViewById(R.id.xuejiXingming);
        nameView.setText(userInfo != null ? userInfo.getStu_name() : null);
        TextView sexView = (TextView) findCachedViewById(R.id.xuejiXingbie);
        sexView.setText(userInfo != null ? userInfo.getU_sex() : null);
        TextView birthView = (TextView) findCachedViewById(R.id.xuejiChushengriqi);
        birthView.setText(userInfo != null ? userInfo.getU_birth() : null);
        TextView nationView = (TextView) findCachedViewById(R.id.xuejiMinzu);
        nationView.setText(userInfo != null ? userInfo.getU_nation() : null);
        TextView groupTimeView = (TextView) findCachedViewById(R.id.xuejiRutuanshijian);
        groupTimeView.setText(userInfo != null ? userInfo.getIn_group_time() : null);
        TextView birthPlaceView = (TextView) findCachedViewById(R.id.xuejiJiguan);
        birthPlaceView.setText(userInfo != null ? userInfo.getU_birth_place() : null);
        TextView addressView = (TextView) findCachedViewById(R.id.xuejiJiatingzhuzhi);
        addressView.setText(userInfo != null ? userInfo.getU_address() : null);
    }

}
