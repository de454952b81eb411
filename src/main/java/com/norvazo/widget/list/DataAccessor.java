/*
 * Paged data source: get loads the first page, getNext and getPrev load neighbouring pages through
 * a ListAsyncCallback, guarded by hasNext and hasPrev.
 */
package com.norvazo.widget.list;

import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;

public interface DataAccessor<ST extends SingleEntity,LT extends ListEntity> {
    public void  get(ListAsyncCallback<ST, LT> callback);

    public boolean hasNext();
    public void  getNext(ListAsyncCallback<ST, LT> callback);

    public boolean hasPrev();
    public void  getPrev(ListAsyncCallback<ST, LT> callback);

}
