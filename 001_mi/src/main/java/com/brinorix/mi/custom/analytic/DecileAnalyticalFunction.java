/*
 * Assigns each row a decile from 1 to 10 by its position when the values are sorted in ascending
 * order. preAnalyticFunction pairs every value with its row index, sorts the pairs and stores each
 * row's decile in finalResultSet by original index. applyAnalyticFunction only looks up that
 * array, so it depends on preAnalyticFunction having run over the same rows. Rows whose value is
 * null or not a Number sort first and so receive the lowest deciles.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.log4j.Category;

public class DecileAnalyticalFunction extends AnalyticalFunction {

    private static final String cvsId = "$Id: DecileAnalyticalFunction.java,v 1.5 2013/12/11 00:58:22 jdoe Exp $";

    private static final Category log = Category.getInstance(DecileAnalyticalFunction.class);

    /**
     * Holds one decile per row, indexed by the row's original position rather than its sorted
     * position.
     */
    private Integer[] finalResultSet = null;

    public boolean acceptsNativeType(int nativeDataType) {
        return ( nativeDataType == 1 );
    }

    @Override 
    public String getCategory() {
        return UtilString.getResourceString("mi.text.statistical");
    }

    public String getColumnHeading(String hdr) {
        return UtilString.getResourceString("mi.text.analytic.function.decile.of", new Object[]{hdr});
    }

    public String getDescription() {
        return UtilString.getResourceString("mi.text.analytic.function.decile.description");
    }

    public String getName() {
        return UtilString.getResourceString("mi.text.analytic.function.decile");
    }

    @Override
    public int getReturnType() {
        return 1;
    }

    @Override
    public void preAnalyticFunction(Object[] data) {
        BigDecimal sum = Const.BDZERO;
        IndexedKeyValuePair[] indexedArray = new IndexedKeyValuePair[data.length];
        // Pair each numeric value with its row index
        log.debug("Finding Total, Indexing data");
        for (int ix = 0; ix < data.length; ix++) {
            // A non-Number value is kept as a pair with a null value, so every row still gets a
            // decile.
            if ( data[ix] != null && data[ix] instanceof Number ) {
                BigDecimal num = null;
                if ( data[ix] instanceof BigDecimal ) {
                    num = (BigDecimal)data[ix];
                }else{
                    // Other Number types are converted through their text form, so all values
                    // compare as BigDecimal.
                    num = new BigDecimal(data[ix].toString());
                }
                indexedArray[ix] = new IndexedKeyValuePair(ix, num );
            }else {
                indexedArray[ix] = new IndexedKeyValuePair(ix, null );
            }
        }
        log.debug("Ordering Resultset");
        UtilArray.sortArray(indexedArray, new Comparator<IndexedKeyValuePair>() {
            public int compare(IndexedKeyValuePair o, IndexedKeyValuePair o1) {
                // Nulls order before every number, and numbers compare by their BigDecimal value.
                if ( o.getValue() == null && o1.getValue() == null ) {
                    return 0;
                }else if ( o.getValue() == null ) {
                    return -1;
                }else if ( o1.getValue() == null ) {
                    return 1;
                }
                return ((Comparable)o.getValue()).compareTo(o1.getValue());
            }

        } );
        // Check for decile
        this.finalResultSet = new Integer[data.length];
        int samples = data.length;
        final float div = 10f;
        float sample = samples / div;
        // Each row adds its share of 10 to perc, and a decile advances once that share
        // reaches 1. With 20 rows the increment is 0.5, so decile 2 starts at the third sorted
        // row.
        float increment = div / samples;
        float perc = 0f;
        int decile = 1;
        BigDecimal l = null;
        for ( int ix=0; ix < samples; ix++ ) {
            IndexedKeyValuePair pair = indexedArray[ix];

            // At most one step is taken per row, so with fewer than ten rows each row gets its own
            // decile: 5 rows give an increment of 2 and deciles 1 to 5. Once decile reaches 10
            // this check is skipped, and every remaining row stays at 10.
            if ( (decile != 10) && perc >= 1f  ) {
                // go to next decile
                perc = perc - 1f;
                decile++;
            }

            perc = perc + increment;

            finalResultSet[pair.getIndex()] = decile;
        }
    }

    @Override
    public Object applyAnalyticFunction(int index, Object current) {
        return this.finalResultSet[index];
    }

    /**
     * Pairs a row's original index with its BigDecimal value, or null, so the index survives the
     * sort.
     */
    private class IndexedKeyValuePair {
        int index;
        Object value;

        public IndexedKeyValuePair(int index, Object val) {
            this.index = index;
            this.value = val;
        }

        public int getIndex() {
            return index;
        }


        public void setIndex(int index) {
            this.index = index;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
