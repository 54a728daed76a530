/*
 * Max-pools each feature map of the previous layer over non-overlapping verStep by horStep blocks,
 * and sends gradients back through the positions that won. The constructor wraps every input map
 * in a CNNPooledFeaMap, and all of them share one CNNMaxKernal. forwardProp fills each pooled
 * map's outputs and records which input cell held each block's maximum in maxRow and maxCol.
 * backProp(int) then reads those recorded positions, so it must run after forwardProp on the same
 * input.
 */
package com.mitabex.cv.cnn;

public class CNNPoolLayer extends CNNLayer {
    CNNPoolLayer(CNNLayer prevLayer, int verStep, int horStep)
    {
        this.prevLayer = prevLayer;

        // One kernel object is shared by every pooled map, so changing its steps later changes the
        // pooling for all maps at once.
        CNNMaxKernal kernal = new CNNMaxKernal();
        kernal.horStep = horStep;
        kernal.verStep = verStep;

        for(CNNFeatureMap map : prevLayer.feaMaps)
        {
            CNNPooledFeaMap poolMap = new CNNPooledFeaMap(map, kernal);
            feaMaps.add(poolMap);
        }
    }

    @Override
    void forwardProp() {
        for(CNNFeatureMap map : feaMaps)
        {
            CNNPooledFeaMap poolMap = (CNNPooledFeaMap) map;
            CNNFeatureMap input = poolMap.inputMap;
            CNNMaxKernal kernal = poolMap.kernal;

            int verStep = kernal.verStep;
            int horStep = kernal.horStep;

            // Integer division drops any partial block at the edge: 9 input rows with verStep 2
            // give 4 pooled rows, and input row 8 is never read.
            int rows = input.getRows()/verStep;
            int cols = input.getCols()/horStep;

            for(int row=0; row<rows; row++)
            {
                for(int col=0; col<cols; col++)
                {
                    double max =-1022;
                    for(int i=row*verStep; i<row*verStep+verStep; i++)
                    {
                        for(int j=col*horStep; j<col*horStep+horStep; j++)
                        {
                            double val = Math.tanh(input.outputValues[i][j]*kernal.scale+kernal.bias);
                            val = input.outputValues[i][j];

                            if(max<val)
                            {
                                max = val;
                                // Only a strictly larger value replaces the winner, so with ties
                                // the first cell in row-major order within the block is kept.
                                poolMap.maxRow[row][col] = i;
                                poolMap.maxCol[row][col] = j;
                            }
                        }
                    }
                    poolMap.outputValues[row][col] = max;
                    // Stores 1 - y*y for the pooled output y, which is the tanh derivative written
                    // in terms of its output, for later gradient steps.
                    poolMap.diffOfSigmoid[row][col] = 1.0 - max*max;
                }
            }
        }
    }

    // Routes each pooled gradient back to the position that held the maximum.
    void backPropForFeaMap(CNNPooledFeaMap feaMap)
    {
        // Each block is first cleared so that only the argmax cell carries gradient; cells outside
        // every block, left by the flooring in forwardProp, are not touched here.
        CNNFeatureMap input = feaMap.inputMap;
        CNNMaxKernal kernal = feaMap.kernal;

        int verStep = kernal.verStep;
        int horStep = kernal.horStep;

        for (int i = 0; i < feaMap.getRows(); i++)
        {
            for (int j = 0; j < feaMap.getCols(); j++)
            {
                for(int k=i*verStep; k<(i+1)*verStep; k++ )
                {
                    for(int l=j*horStep; l<(j+1)*horStep; l++)
                    {
                        input.partialDiff[k][l] = 0;
                    }
                }


                int maxRow =  feaMap.maxRow[i][j];
                int maxCol =  feaMap.maxCol[i][j];


                input.partialDiff[maxRow][maxCol] = feaMap.partialDiff[i][j];
            }
        }
    }

    @Override
    void backProp() {
    }

    @Override
    void backProp(int outputDim) {

        for (CNNFeatureMap feaMap: feaMaps)
        {
            // Every map in this layer was created as a CNNPooledFeaMap by the constructor, which
            // is what makes this cast hold.
            CNNPooledFeaMap pooledFeaMap = (CNNPooledFeaMap)feaMap;
            backPropForFeaMap(pooledFeaMap);
        }
    }

}
