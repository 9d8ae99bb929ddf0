// Stand-in for the maker's commons library: a type whose clone is public and typed.
package ch.schiller.commons;

public interface ICloneable<T> extends Cloneable {

    T clone();
}
