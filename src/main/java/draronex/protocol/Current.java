/*
 * Abstract type that joins Protocol and Function and adds no members.
 */
package draronex.protocol;

public abstract class Current
                implements Protocol, Function
{
}
