/*
 * Resets the bus and subscribes with an ofType filter for MsgEvent. It then posts a plain string
 * and a MsgEvent. Only the event must arrive, still holding its code (getContactRefreshCode,
 * expected to be 1002) and the bundle's msgid.
 */
package cn.belvavio.online;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import cn.belvavio.online.constants.RequestCodes;
import cn.belvavio.online.constants.RxBus;
import io.reactivex.subscribers.TestSubscriber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {
    @Test
    public void postedEventReachesTypedSubscriberEvenBeforeAnyScreenReadTheBus() {
        RxBus.INSTANCE.reset();
        TestSubscriber<RxBus.MsgEvent> events = RxBus.INSTANCE.ofType(RxBus.MsgEvent.class).test();
        Bundle bundle = new Bundle();
        bundle.putString("msgid", "m1");
        RxBus.INSTANCE.post("not an event");
        RxBus.INSTANCE.post(new RxBus.MsgEvent(RequestCodes.instance.getContactRefreshCode(), bundle));
        events.assertValueCount(1);
        assertEquals(1002, events.values().get(0).getEventCode());
        assertEquals("m1", events.values().get(0).getEventBundle().getString("msgid"));
    }
}
