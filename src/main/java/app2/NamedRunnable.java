/*
 * Runnable base that only adds a name, which toString reports.
 */
package app2;

public abstract class NamedRunnable implements Runnable {
    private String name = null;

    public NamedRunnable (String name) {
        this.name = name;
    }

    @Override
    public String toString(){
        return "NamedRunnable: " + name;
    }
}
