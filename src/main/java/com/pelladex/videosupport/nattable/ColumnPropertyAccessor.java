/*
 * Exposes a TableColumnModel array to NatTable as a read-only column accessor: column i is array
 * entry i, and cells show raw values.
 */
package com.pelladex.videosupport.nattable;

import com.pelladex.videosupport.support.TableColumnModel;

import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyAccessor;

class ColumnPropertyAccessor<T> implements IColumnPropertyAccessor<T> { 
    
    private final TableColumnModel [] model;
    
    public ColumnPropertyAccessor( TableColumnModel [] model ) {
		this.model = model;
	}

    @Override
    public Object getDataValue(T rowObject, int columnIndex) {        
		// columnIndex must be within the array, or an exception is thrown.
		return model[columnIndex].getRawValue(rowObject);
    }
   

    @Override
    public void setDataValue(T rowObject, int columnIndex, Object newValue) {
    	 // Every write attempt throws.
    	 throw new UnsupportedOperationException("L'operazione di aggiornamento dei dati non è al momento supportata");
    }

    @Override
    public int getColumnCount() {
        return model.length;
    }

    @Override
    public String getColumnProperty(int columnIndex) {
    	return model[columnIndex].getPropertyPath();
    }

    @Override
    public int getColumnIndex( String propertyName ) {
        for ( int i = 0; i < model.length; i++ )
        {
            // First match wins; an unknown name returns 0, the first column's index.
            if ( model[i].getPropertyPath().equals( propertyName ) ) return i;
        }
        return 0;
    }
}
