package app;

public interface Filter
{
    /**
     * decides whether the provided <arg>object</arg> is acceptable to the caller's wishes.
     */
    boolean accept(Object object);
}
