package timeseries;

import static org.junit.Assert.assertEquals;

import app.TestDevice;

import java.util.List;

import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Study lines of a time-series reply: their points, gaps and value range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class StudyValuesTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value + "\u0001";
    }

    @Test
    public void studyLinesAreReadWithTheirPointsAndRange() {
        List<StudyData> studies = StudyInfo.loadStudies("35=w\u0001"
                + f(FixTags.lineName, "orphan") + f(FixTags.lineData, "1;2")
                + f(FixTags.studyId, "BB(20,2)")
                + f(FixTags.lineName, "upper") + f(FixTags.lineData, "105;n;110;bad") + f(FixTags.lineScale, 2)
                + f(FixTags.lineName, "lower") + f(FixTags.lineData, "95;96;-;97"));
        assertEquals(1, studies.size());
        StudyData study = studies.get(0);
        assertEquals("BB(20,2)", study.getStudyConfig());
        assertEquals(2, study.getLineCount());

        StudyLineData upper = study.getLine(0);
        assertEquals("upper", upper.getName());
        assertEquals(4, upper.getPointCount());
        assertEquals(105, upper.getPointValue(0));
        assertEquals(Long.MAX_VALUE, upper.getPointValue(1));
        assertEquals(Long.MAX_VALUE, upper.getPointValue(3));
        assertEquals(105, upper.getMinValue());
        assertEquals(110, upper.getMaxValue());
        assertEquals(Integer.valueOf(2), upper.getScale());

        StudyLineData lower = study.getLine(1);
        assertEquals(95, lower.getMinValue());
        assertEquals(97, lower.getMaxValue());
        assertEquals(Long.MAX_VALUE, lower.getPointValue(2));
    }

    @Test
    public void lineWithoutValuesHasAZeroRange() {
        List<StudyData> studies = StudyInfo.loadStudies("35=w\u0001" + f(FixTags.studyId, "RSI(14)")
                + f(FixTags.lineName, "rsi") + f(FixTags.lineData, "n;-;"));
        StudyLineData line = studies.get(0).getLine(0);
        assertEquals(0, line.getMinValue());
        assertEquals(0, line.getMaxValue());
    }
}
