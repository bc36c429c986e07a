/*
 * Supplies a T through create, which takes no arguments.
 */
package app;

public interface Factory<T>
{
    T create();
}
