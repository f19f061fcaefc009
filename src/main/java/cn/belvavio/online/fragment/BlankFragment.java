/*
 * Shows a title passed in its arguments and, when the title is tapped, posts an RxBus MsgEvent
 * with the title-click request code and a bundle holding a "msg" string. It relies on lifecycle
 * order: onCreate reads the title, onCreateView finds titleView, and onActivityCreated then binds
 * the text and the listener.
 */
package cn.belvavio.online.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.belvavio.online.BaseFragment;
import cn.belvavio.online.R;
import cn.belvavio.online.constants.RequestCodes;
import cn.belvavio.online.constants.RxBus;

public class BlankFragment extends BaseFragment {

    TextView titleView;
    private String title;
    View rootView;


    /**
     * Stores the text under "title" in the arguments, which onCreate reads back, so instances must
     * be created here or onCreate has no bundle to read.
     */
    public static BlankFragment newInstance(String text) {
        BlankFragment fragment = new BlankFragment();
        Bundle args = new Bundle();
        args.putString("title", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_blank;
    }


    /**
     * Runs after onCreateView, so titleView is already set; each call replaces the previous click
     * listener rather than adding another.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("msg", "RxBus");
                RxBus.INSTANCE.post(new RxBus.MsgEvent(RequestCodes.instance.getTitleClickCode(), bundle));
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        title = bundle.getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate once and reuse the view, detaching it from any previous parent
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_blank, container, false);
            titleView = (TextView) findView(rootView, R.id.tv_fragment_tag);
        }
        // A retained rootView may still be attached to the container from an earlier view
        // creation, and adding a view that already has a parent throws IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;

    }


}
