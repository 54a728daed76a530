/*
 * Wraps another query with the name of the warehouse it targets, so both travel together when the
 * query is serialized. write emits the warehouse name, the inner query's class name and then the
 * inner query's own fields; readFields reads them back in that same order and rebuilds the inner
 * query by reflection. Rewriting is passed straight to the inner query.
 */
package com.midadex.isimilar.distributed;

import com.midadex.isimilar.io.ClassHelper;
import com.midadex.isimilar.search.FieldQuery;
import com.midadex.isimilar.search.Query;
import com.midadex.isimilar.search.UnitSearcher;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WarehouseQuery
extends com.midadex.isimilar.search.Query
{

    private String warehouse;
    private com.midadex.isimilar.search.Query innerQuery;
    

    public WarehouseQuery(String warehouse, com.midadex.isimilar.search.Query query) {
        this.innerQuery = query;
        this.warehouse = warehouse;
    }


    /**
     * Leaves both fields null until readFields fills them.
     */
    public WarehouseQuery() {
        
    }


    

    public void write(DataOutput out)
    throws IOException
    {
        out.writeUTF(warehouse);
        // The class name lets readFields instantiate the right Query subclass before asking it to
        // read its own fields.
        out.writeUTF(innerQuery.getClass().getName());
        innerQuery.write(out);
    }

    public void readFields(DataInput in)
    throws IOException
    {
        warehouse = in.readUTF();
        String queryClassName = in.readUTF();
        try {
            Class<?> queryClass = ClassHelper.getClassThrow(queryClassName);
            if (!Query.class.isAssignableFrom(queryClass)) {
                throw new IllegalArgumentException(queryClassName + " is not a query class");
            }
            // The inner query class must have an accessible no-argument constructor; any failure
            // here, including the non-Query check above, is rethrown as an unchecked
            // RuntimeException.
            innerQuery = (Query) queryClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("create instance failed for class " + queryClassName, e);
        }
        innerQuery.readFields(in);
    }


    public String getWarehouse() {
        return warehouse;
    }
    

    public Query innerQuery() {
        return innerQuery;
    }
    
            
            
    @Override
    public FieldQuery rewrite(UnitSearcher unitSearcher) {
        return innerQuery.rewrite(unitSearcher);
    }
    

}
