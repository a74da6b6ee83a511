/*
 * Checks, through the AppEventsLogger log tag, how each FBLog_ bridge turns a script JSON message
 * into a named event with its parameters and, for two bridges, a value. Messages that fail to
 * parse must log nothing, and success flags are checked for which inputs count as 1.
 */
package com.pelvilin.facebook;

import static com.Oversea_BeKing.GameLaunch.call;
import static com.Oversea_BeKing.GameLaunch.logged;
import static org.junit.Assert.assertEquals;

import com.Oversea_BeKing.GameLaunch;
import com.Oversea_BeKing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBHelperTest {
    /**
     * Each test instance starts its own activity, so every bridge is registered before the first
     * call.
     */
    private final MainActivity app = GameLaunch.start().get();

    @Test
    public void eachBridgeLogsItsEventWithItsParameters() {
        call(app, "FBLog_AchieveLevelEvent", "{\"level\":7}");
        call(app, "FBLog_CompleteTutorialEvent", "{\"contentData\":\"intro\",\"contentId\":\"t1\",\"success\":1}");
        call(app, "FBLog_CompleteRegistrationEvent", "{\"registrationMethod\":\"email\"}");
        call(app, "FBLog_SpentCreditsEvent", "{\"contentId\":\"c1\",\"contentType\":\"gem\",\"totalValue\":\"4.5\"}");
        call(app, "FBLog_InitiatedCheckoutEvent", "{\"contentId\":\"p1\",\"contentType\":\"pack\",\"numItems\":2,"
                + "\"currency\":\"USD\",\"totalPrice\":4.99}");
        // Parameters appear in key order. InitiatedCheckout adds fb_payment_info_available=1 by
        // itself, and totalValue, sent as a string, is logged as the value.
        assertEquals(List.of("fb_mobile_level_achieved {fb_level=7}",
                "fb_mobile_tutorial_completion {fb_content=intro, fb_content_id=t1, fb_success=1}",
                "fb_mobile_complete_registration {fb_registration_method=email}",
                "fb_mobile_spent_credits value=4.5 {fb_content_id=c1, fb_content_type=gem}",
                "fb_mobile_initiated_checkout value=4.99 {fb_content_id=p1, fb_content_type=pack, fb_currency=USD, "
                        + "fb_num_items=2, fb_payment_info_available=1}"), logged("AppEventsLogger"));
    }

    @Test
    public void malformedMessagesAreDroppedAndOnlyOneCountsAsSuccess() {
        // A missing level, text that is not JSON and a string numItems each drop the event.
        // Success true logs 0 while the string "1" logs 1, so of the values tried only 1, as
        // number or text, counts as success.
        call(app, "FBLog_AchieveLevelEvent", "{}");
        call(app, "FBLog_CompleteRegistrationEvent", "not json");
        call(app, "FBLog_InitiatedCheckoutEvent", "{\"contentId\":\"p1\",\"contentType\":\"pack\",\"numItems\":\"two\","
                + "\"currency\":\"USD\",\"totalPrice\":1}");
        call(app, "FBLog_CompleteTutorialEvent", "{\"contentData\":\"a\",\"contentId\":\"b\",\"success\":true}");
        call(app, "FBLog_CompleteTutorialEvent", "{\"contentData\":\"a\",\"contentId\":\"b\",\"success\":\"1\"}");
        assertEquals(List.of("fb_mobile_tutorial_completion {fb_content=a, fb_content_id=b, fb_success=0}",
                "fb_mobile_tutorial_completion {fb_content=a, fb_content_id=b, fb_success=1}"), logged("AppEventsLogger"));
    }
}
