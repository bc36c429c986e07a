package chart;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of studies from the group config; the default group has the id "".
 */
public class StudyGroup {
    private final String id;
    private final String name;
    private final List<Study> studies = new ArrayList<Study>();

    public StudyGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Study> getStudies() {
        return studies;
    }

    public void addStudy(Study study) {
        studies.add(study);
    }

    @Override
    public String toString() {
        return "StudyGroup[" + id + ", " + name + ", studies=" + studies.size() + "]";
    }
}
