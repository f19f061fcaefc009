/*
 * Empty abstract base type with one type parameter and no members.
 */
package cn.belvavio.online.presenter;

public abstract class GenericBase<T> {
}
