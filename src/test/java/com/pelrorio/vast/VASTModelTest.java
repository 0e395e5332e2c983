package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCalendar;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathFactory;

@RunWith(RobolectricTestRunner.class)
public class VASTModelTest {
    /**
     * The wrapper comes first and the inline ad second. Several tests index into this order.
     */
    private static final String VAST = "<VAST version=\"3.0\">"
            + "<Ad id=\"w1\"><Wrapper><VASTAdTagURI>http://ads.test/next</VASTAdTagURI></Wrapper></Ad>"
            + "<Ad id=\"d1\" type=\"voice_mobile\"><InLine><AdSystem> Sys </AdSystem>"
            + "<Impression><![CDATA[ http://t.test/imp ]]></Impression><Error>http://t.test/err</Error>"
            + "<Creatives><Creative><Linear skipoffset=\"25%\"><Duration>00:01:02.500</Duration>"
            + "<TrackingEvents><Tracking event=\"progress\" offset=\"00:00:07\">http://t.test/p7</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://c.test/</ClickThrough><ClickTracking>http://t.test/c1</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"800\">http://m.test/land.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"360\" height=\"640\">http://m.test/port.mp4</MediaFile></MediaFiles></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">http://m.test/c.png</StaticResource>"
            + "<CompanionClickThrough>http://c.test/companion</CompanionClickThrough></Companion></CompanionAds></Creative></Creatives>"
            + "<Extensions><Extension>Plain</Extension><Extension type=\"linkTxt\">Visit</Extension><Extension type=\"dialog\">"
            + "<Step id=\"root\" responseUrl=\"http://r.test/\"><Values action=\"question\" type=\"audio\" priority=\"2\">"
            + "<Value type=\"media\"><Duration>00:00:04</Duration><MediaFiles><MediaFile type=\"audio/mpeg\">http://m.test/q.mp3</MediaFile></MediaFiles></Value>"
            + "<Value type=\"link\">http://l.test/</Value>"
            + "<Value type=\"calendar\"><Calendar><Title>Sale</Title><Description>Big</Description><Begin>2027-01-01</Begin><End>2027-01-02</End></Calendar></Value></Values>"
            + "<Transition action=\"positive\" priority=\"1\" expressions=\"yes,sure\"><Step id=\"yes\"><Values action=\"positive\" type=\"audio\"/>"
            + "<Transition action=\"repeat\"><Step id=\"again\"/></Transition></Step></Transition>"
            + "<Transition action=\"negative\" expressions=\"no,never\"><Step id=\"no\"/></Transition>"
            + "</Step></Extension></Extensions></InLine></Ad></VAST>";

    private static List<VASTAd> parse(String xml) throws Exception {
        return VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    private static VASTInline inline() throws Exception {
        // Only inline ads are kept, so index 0 is d1, not the wrapper.
        return VASTInline.toVASTInline(parse(VAST)).get(0);
    }

    @Test
    public void theParserReadsEveryPartOfTheAd() throws Exception {
        List<VASTAd> ads = parse(VAST);
        assertEquals(2, ads.size());
        assertFalse(ads.get(0) instanceof VASTInline);
        assertEquals("w1", ads.get(0).id);

        VASTInline ad = (VASTInline) ads.get(1);
        // Text is trimmed, so " Sys " reads as "Sys", and the CDATA impression loses its spaces.
        assertEquals("Sys", ad.adSystem);
        assertTrue(ad.isVoice());
        // 00:01:02.500 is 62 * 1000 + 500 = 62500 ms. The tracking offset 00:00:07 is 7000 ms.
        assertEquals(62500, ad.duration);
        assertEquals(Arrays.asList("http://t.test/imp"), ad.impressions);
        assertEquals(7000, ad.events.get(0).offset);
        assertEquals(800, ad.medias.get(0).bitrate);
        assertEquals("http://c.test/companion", ad.companions.get(0).clickThrough);
        assertEquals("Visit", ad.extensions.get("linkTxt").value);
        // An extension without a type is stored under the null key.
        assertEquals("Plain", ad.extensions.get(null).value);
        assertEquals(2, ad.dialog.values.priority);
        // values[2] is the third Value, which is the calendar.
        assertEquals("Sale", ((VASTCalendar) ad.dialog.values.values[2].value).title);
        assertTrue(ad.dialog.values.isIntent());
    }

    @Test
    public void theParserRejectsWhatIsNotVAST() throws Exception {
        try {
            // A root other than VAST throws. An empty VAST gives an empty list rather than an
            // error.
            parse("<html><Ad/></html>");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(parse("<VAST version=\"3.0\"/>").isEmpty());
        // Unparsable times and a missing Duration both give -1.
        assertEquals(-1, VASTParser.parseTime("7 seconds"));
        assertEquals(-1, VASTParser.extractDuration(XPathFactory.newInstance().newXPath(),
                XmlLoader.extractDocument(new ByteArrayInputStream("<a><b/></a>".getBytes()))));
    }

    @Test
    public void anAdSurvivesAParcelThroughAnIntent() throws Exception {
        Intent intent = new Intent("x").putExtra("ad", inline());
        // Writing and reading back a Parcel exercises the model's Parcelable code, as a real
        // hand-off would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this, the unparcelled extras cannot find the VASTInline class.
        copy.setExtrasClassLoader(VASTInline.class.getClassLoader());

        VASTInline ad = copy.getParcelableExtra("ad");

        assertEquals("d1", ad.id);
        assertEquals("voice_mobile", ad.type);
        assertEquals("Sys", ad.adSystem);
        assertEquals(62500, ad.duration);
        assertEquals("http://m.test/port.mp4", ad.medias.get(1).url);
        assertEquals(360, ad.medias.get(1).width);
        assertEquals(250, ad.companions.get(0).height);
        assertEquals("image/png", ad.companions.get(0).type);
        assertEquals("http://t.test/p7", ad.events.get(0).url);
        assertEquals("progress", ad.events.get(0).event);
        assertEquals(Arrays.asList("http://t.test/err"), ad.errors);
        assertEquals(Arrays.asList("http://t.test/c1"), ad.videoClicks.clickTracking);
        assertEquals("http://c.test/", ad.videoClicks.clickThrough);
        // A 25% offset of 1000 ms is 250, so it is reached at 250 but not at 249.
        assertTrue(VASTSkipOffset.eventHappened(ad.skipoffset, 250, 1000));
        assertFalse(VASTSkipOffset.eventHappened(ad.skipoffset, 249, 1000));
        assertEquals("Visit", ad.extensions.get("linkTxt").value);
        assertEquals("http://r.test/", ad.dialog.responseUrl);
        // Step ids match regardless of case.
        assertEquals("again", VASTDialogStep.getDialogStep(ad.dialog, "AGAIN").id);
        // The media value's 00:00:04 gives 4000 ms.
        assertEquals(4000, VASTValues.getDurationFromMediaValue(ad.dialog.values.values));
        assertEquals("Big", ((VASTCalendar) ad.dialog.values.values[2].value).description);
    }

    @Test
    public void dialogStepsAndValues() throws Exception {
        VASTDialogStep root = inline().dialog;

        // A transition is found either by its action, in any case, or by one of its expressions.
        assertEquals("yes", root.getTransition("POSITIVE").step.id);
        assertEquals("no", root.getTransition("never").step.id);
        assertNull(root.getTransition("maybe"));
        assertEquals("again", VASTDialogStep.getDialogStep(root, "again").id);
        assertNull(VASTDialogStep.getDialogStep(root, "missing"));
        // An end transition with no step, placed first, must not stop the search from reaching the
        // steps after it.
        VASTDialogStep endFirst = VASTInline.toVASTInline(parse(VAST.replace(
                "<Transition action=\"positive\"", "<Transition action=\"end\"/><Transition action=\"positive\""))).get(0).dialog;
        assertNull(endFirst.getTransition("end").step);
        assertEquals("yes", VASTDialogStep.getDialogStep(endFirst, "yes").id);

        List<VASTMedia> medias = VASTValues.getMediaValue(root.values.values);
        assertEquals(1, medias.size());
        assertEquals("http://m.test/q.mp3", medias.get(0).url);
        assertEquals(4000, VASTValues.getDurationFromMediaValue(root.values.values));
        // Returns -1 when the values hold no media.
        assertEquals(-1, VASTValues.getDurationFromMediaValue(root.getTransition("positive").step.values.values));
    }

    @Test
    public void theSelectorPicksByOrientation() throws Exception {
        VASTSelector selector = new VASTSelector();
        List<VASTMedia> medias = inline().medias;

        // Landscape picks the 640 x 360 file and portrait the 360 x 640 one. With no matching file
        // the result is null. A file with no size fits either orientation.
        assertSame(medias.get(0), selector.selectMedia(medias, "landscape"));
        assertSame(medias.get(1), selector.selectMedia(medias, "portrait"));
        assertNull(selector.selectMedia(medias.subList(0, 1), "portrait"));
        VASTMedia noSize = new VASTMedia("http://m.test/a.mp3", "audio/mpeg", 0, 0, 0);
        assertSame(noSize, selector.selectMedia(Arrays.asList(noSize), "portrait"));
        assertNull(selector.selectCompanion(Arrays.asList(new VASTCompanion(null, null, 1, 1, "x"))));
    }

    @Test
    public void skipOffsetsAreATimeOrAPercent() {
        // 00:00:05.500 is 5500 ms.
        assertEquals(5500, VASTSkipOffset.parse("00:00:05.500").value);
        assertTrue(VASTSkipOffset.parse("30%").percent);
        assertNull(VASTSkipOffset.parse("soon"));
        // A percent offset never fires when the duration is 0. A time offset fires at its exact
        // value, ignoring duration.
        assertFalse(VASTSkipOffset.eventHappened(VASTSkipOffset.parse("30%"), 100, 0));
        assertTrue(VASTSkipOffset.eventHappened(new VASTSkipOffset(5000), 5000, 0));
    }
}
