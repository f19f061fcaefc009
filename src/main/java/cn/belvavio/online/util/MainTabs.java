/*
 * At class load, builds the main screen's six timeline tab models in a fixed order along with a
 * matching list of fragments. Both lists are exposed through getters on the single instance. Each
 * model's type decides which fragment it gets.
 */
package cn.belvavio.online.util;

import cn.belvavio.online.common.CommonString;
import cn.belvavio.online.fragment.BaseIndexFragment;
import cn.belvavio.online.fragment.MainQianDaoFragment;
import cn.belvavio.online.fragment.MainTimeLineFragment;
import cn.belvavio.online.model.TimeLineModel;

import java.util.ArrayList;
import java.util.List;

public final class MainTabs {

    private static List<TimeLineModel> timeLineModels = null;
    private static List<BaseIndexFragment> fragments = null;

    /**
     * Both getters hand out the shared static lists themselves, so a change made by one caller is
     * seen by every other caller.
     */
    public final List<TimeLineModel> getTimeLineModels() {
        return timeLineModels;
    }
    public final List<BaseIndexFragment> getFragments() {
        return fragments;
    }

    // 签到类型使用签到页，其余类型使用时间线页
    private final void buildFragments(){
        // Models are read in insertion order, so fragments line up with timeLineModels by index.
        // With QIAN_DAO second, index 1 holds the MainQianDaoFragment, and indexes 0 and 2 to 5
        // hold timeline fragments.
        for (TimeLineModel model : timeLineModels) {
            if (model.getType() == CommonString.TimelineType.QIAN_DAO.getId()) {
                fragments.add(MainQianDaoFragment.Factory.create());
            } else{
                fragments.add(MainTimeLineFragment.Companion.newInstance(model.getType()));
            }
        }
    }


    private MainTabs() {
        MainTabs.instance = this;
        // Both lists must exist before the models are added and buildFragments runs, because
        // buildFragments appends to fragments.
        timeLineModels = new ArrayList<>();
        fragments = new ArrayList<>();
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.FIRST.getName(), CommonString.TimelineType.FIRST.getId(), false));
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.QIAN_DAO.getName(), CommonString.TimelineType.QIAN_DAO.getId(), false));
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.THIRD.getName(), CommonString.TimelineType.THIRD.getId(), false));
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.FOURTH.getName(), CommonString.TimelineType.FOURTH.getId(), false));
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.FIFTH.getName(), CommonString.TimelineType.FIFTH.getId(), false));
        MainTabs.timeLineModels.add(new TimeLineModel(CommonString.TimelineType.SIXTH.getName(), CommonString.TimelineType.SIXTH.getId(), false));
        buildFragments();
    }

    public static MainTabs instance = null;

    static {
        // This block comes after the static field declarations, so their null initializers have
        // already run. Placed earlier, those initializers would reset the lists and the instance
        // the constructor set.
        new MainTabs();
    }
}
