package com.mitabex.cv.LST;

import com.mitabex.cv.filter.Filter;

/**
 * This class is used to represent the correlation map M^v(r, c) 
 * for a given pair of filter types in the given pixel, 
 * where r,c means the relative location between the two filters.
 * 
 * <p>
 * The ultimate task is to construct the corr_map.
 * The corr_map only depends on the filter type, so it can be constructed
 * off line.
 *
 */


public class CorrelationMap {

	//correlation maps between filters
	public static double[][][][] corrMap = null;
	
	/**
	 * This function is used to construct the the corr map between filters.
	 * @param filters, the filter arrays
	 */
	public static void construct(Filter[] filters){
		corrMap = new double[Configurations.ORIENTATION][Configurations.ORIENTATION][][];
		
		for(int i = 0; i < Configurations.ORIENTATION; ++i)
			for(int j = 0; j < Configurations.ORIENTATION; ++j){
				
				int hi = filters[i].harfSize();
				int hj = filters[j].harfSize();
				
				int size = 2 * (hi + hj) + 1;
				double[][] filterIr = new double[size][size]; //the real value for i
				double[][] filterIi = new double[size][size]; //the image value for i
				for(int k = 0; k < filters[i].getRows(); ++k){
					for(int l = 0; l < filters[i].getCols(); ++l){
						filterIr[hj + k][hj + l] = filters[i].getMask()[k][l];
						filterIi[hj + k][hj + l] = filters[i].getMaskImage()[k][l];
					}
				}  //initiate the above filter
				
				Filter filterr = new Filter(); //the filter[j]  with zeros for image image
				filterr.setMaskReal(filters[j].getMask());
				Filter filteri = new Filter(); //the filter[j]'s image image
				filteri.setMaskReal(filters[j].getMaskImage());
				
				double[][] rr = filterr.filterEnergy(filterIr); //the convolve for real filter with real image
				double[][] ri = filterr.filterEnergy(filterIi); //the convolve for real filter with image image
				double[][] ir = filteri.filterEnergy(filterIr); //the convolve for image filter with real image
				double[][] ii = filteri.filterEnergy(filterIi); //the convolve for image filter with image image
				
				corrMap[i][j] = new double[size][size];
				
				//get the final correlation map
				for(int k = 0; k < size; ++k)
					for(int l = 0; l < size; ++l){
						corrMap[i][j][k][l] = rr[k][l] * rr[k][l] + ri[k][l] * ri[k][l] + ir[k][l] * ir[k][l] + ii[k][l] * ii[k][l] ;
						if(corrMap[i][j][k][l] < Configurations.CORR_THRESH)
							corrMap[i][j][k][l] = 1;
						else
							corrMap[i][j][k][l] = 0;
					}
					
			}
		
		
	}
		
}
