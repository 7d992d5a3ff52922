// Stand-in for the hosting IDE's annotation: the element may be null.
package oracle.javatools.annotations;

public @interface Nullable
{
}
