/*
 * An ArrayList with shorter lookup names, a null-safe lastObject, a typed clone, and range removal
 * by inclusive end index or by count.
 */
package com.torbevia.lifecave;

import java.util.ArrayList;
import java.util.Collection;

final class UArrayList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public UArrayList<E> clone()			{ return (UArrayList<E>)super.clone(); }

	UArrayList()							{ super(); }
	UArrayList(Collection<? extends E> c)	{ super(c); }
	UArrayList(int initialCapacity)			{ super(initialCapacity); }

	public boolean exist(E obj)				{ return contains(obj); }
	@Override
	public E get(int index) 				{ return super.get(index); }
	public int index(E obj)					{ return indexOf(obj); }
	public int lastIndex()					{ return size() -1; }

	public E lastObject() {
		int j = size();
		return (j == 0)? null: get(j -1);
	}

	/**
	 * Both bounds are inclusive, e.g. (2, 4) removes indices 2, 3 and 4; when index1 < index0,
	 * only index0 is removed.
	 */
	public void remove(int index0, int index1){
		int itop = index1 +1;
		if(index0 < itop){
			removeRange(index0, itop);
		}
		else{
			remove(index0);
		}
	}

	public void removeSize(int index, int size){
		removeRange(index, index +size);
	}
}
