// Stand-in for the hosting IDE's annotation: the element is never null.
package oracle.javatools.annotations;

public @interface NotNull
{
}
