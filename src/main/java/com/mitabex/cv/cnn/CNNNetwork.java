/*
 * Builds a convolutional network as an ordered list of layers, where each new layer is chained to
 * the previous last layer through nextLayer. The list also drives whole-network passes. Callers
 * create an input layer first, then stack pool and conv layers, then call allocateBuffer once the
 * top layer's feature maps exist, then forwardProp, backProp and the package-private update.
 * Forward passes run the layers first to last. backProp treats every top-layer cell as its own
 * output dimension and sweeps the layers last to first, skipping the input layer.
 */
package com.mitabex.cv.cnn;

import java.util.ArrayList;
import java.util.LinkedList;

public class CNNNetwork {
    /**
     * Kept in creation order: getInputLayer and setInput cast the first entry to CNNInputLayer,
     * and the last entry is treated as the output layer.
     */
    LinkedList<CNNLayer> layers = new LinkedList<CNNLayer>();

    public CNNInputLayer createInputLayer(int height, int width)
    {
        CNNInputLayer inputLayer = new CNNInputLayer(height, width);
        layers.addLast(inputLayer);
        return inputLayer;
    }

    /**
     * Gathers the appliedKernal of each feature map in every conv layer, in layer order then map
     * order; the cast throws ClassCastException if a conv layer holds a map of another type.
     */
    public ArrayList<CNNConvKernal> getConvKernals()
    {
        ArrayList<CNNConvKernal> kernals = new ArrayList<CNNConvKernal>();

        for(CNNLayer layer : layers)
        {
            if(CNNConvLayer.class.isInstance(layer))
            {
                for(CNNFeatureMap feaMap : layer.feaMaps){
                    CNNConvolvedFeaMap convFeaMap =(CNNConvolvedFeaMap) feaMap;
                    kernals.add(convFeaMap.appliedKernal);
                }
            }
        }

        return kernals;
    }

    public CNNInputLayer createInputLayer(int height, int width, int channels)
    {
        CNNInputLayer inputLayer = new CNNInputLayer(height, width, channels);
        layers.addLast(inputLayer);

        return inputLayer;
    }

    public CNNConvLayer createConvLayer()
    {
        // getLast throws NoSuchElementException on an empty list, so an input layer must be
        // created before any conv layer.
        CNNLayer prevLayer = layers.getLast();

        CNNConvLayer convLayer = new CNNConvLayer(prevLayer);
        // The old last layer is linked before the append, so the nextLayer chain follows list
        // order.
        layers.getLast().nextLayer = convLayer;
        layers.addLast(convLayer);

        return convLayer;

    }

    // Appends a max-pooling layer on top of the current last layer.
    public CNNPoolLayer createPoolLayer(int verStep, int horStep)
    {
        // Like createConvLayer, this needs at least one existing layer.
        CNNLayer prevLayer = layers.getLast();

        CNNPoolLayer poolLayer = new CNNPoolLayer(prevLayer, verStep, horStep);
        layers.getLast().nextLayer = poolLayer;
        layers.addLast(poolLayer);

        return poolLayer;
    }

    public void forwardProp()
    {
        // List order guarantees each layer runs after the layer that feeds it.
        for(CNNLayer layer : layers)
        {
            layer.forwardProp();
        }
    }

    // Back-propagates each output unit separately, one output dimension at a time.
    public void backProp()
    {
        CNNLayer topLayer = layers.getLast();
        int outputDim =0;
        for(CNNFeatureMap feaMap: topLayer.feaMaps)
        {
            for (int i = 0; i < feaMap.getRows(); i++)
            {
                for (int j = 0; j < feaMap.getCols(); j++)
                {
                    // Seeds only this cell with its sigmoid derivative, so the backward sweep
                    // yields the gradient of this single output; resetting it to 0 afterwards
                    // keeps the seed one-hot for the next dimension. For example, with two 2x2 top
                    // maps, cell (1,0) of the second map is dimension 4 + 2 = 6.
                    feaMap.partialDiff[i][j] = feaMap.diffOfSigmoid[i][j];

                    backProp(outputDim);
                    feaMap.partialDiff[i][j] = 0;
                    outputDim++;
                }
            }
        }
    }

    public void backProp(int outputDim)
    {
        int layerCount = layers.size();
        // Stops at index 1, so the input layer at index 0 never runs backProp.
        for(int i = layerCount-1; i>0 ; i--)
        {
            CNNLayer layer =layers.get(i);
            layer.backProp( outputDim);
        }
    }

    /**
     * Takes one gradient step on every conv kernel, using only the partials stored at index 0 of
     * the per-output buffers.
     */
    void update(double Rate)
    {
        for(CNNLayer layer : layers)
        {
            if (!CNNConvLayer.class.isInstance(layer)) continue;

            for(CNNFeatureMap feaMap : layer.feaMaps){
                CNNConvolvedFeaMap convFeaMap =(CNNConvolvedFeaMap) feaMap;
                CNNConvKernal kernal = convFeaMap.appliedKernal;
            
                int depth = kernal.filter.length;
                // Kernel sides are always odd: halfHeight 2 gives 5 rows.
                int rows = kernal.halfHeight * 2 + 1;
                int cols = kernal.halfWidth * 2 + 1;


                for (int z = 0; z < depth; z++)
                {
                    for (int i = 0; i < rows; i++)
                    {
                        for (int j = 0; j < cols; j++)
                        {
                            kernal.filter[z][i][j] -= Rate * kernal.filterPartials[0][z][i][j];
                        }
                    }
                }     

                kernal.bias -= Rate * kernal.biasPartial[0];
            }
        }
    }

    public void allocateBuffer()
    {
        int outputDims = getOutputDims();

        ArrayList<CNNConvKernal> kernals = getConvKernals();
        for(CNNConvKernal kernal : kernals)
        {
            // One gradient slice per output dimension: a 3-deep 5x5 kernel with 8 outputs gets
            // 8*3*5*5 = 600 doubles. Calling this again discards earlier partials.
            kernal.filterPartials = new double[outputDims][kernal.getDepth()][kernal.getHalfHeight()*2+1][kernal.getHalfWidth()*2+1];
            kernal.biasPartial = new double[outputDims];
        }
    }

    public void print()
    {
        for(CNNLayer layer : layers)
        {
            for(CNNFeatureMap feaMap : layer.feaMaps){
                System.out.printf("\nFeature map");
                for(int i=0; i< feaMap.getRows(); i++)
                {
                    System.out.println();
                    for(int j=0; j<feaMap.getCols(); j++)
                    {
                        // Each cell prints as <output, sigmoid derivative, partial>.
                        System.out.printf("<%.8f,%.8f,%.8f>,",feaMap.outputValues[i][j], feaMap.diffOfSigmoid[i][j], feaMap.partialDiff[i][j]);
                    }
                }
            }
        }
    }

    public CNNInputLayer getInputLayer()
    {
        return (CNNInputLayer)layers.getFirst();
    }

    public int getOutputDims()
    {
        CNNLayer topLayer = layers.getLast();
        int ret=0;
        for(CNNFeatureMap feaMap: topLayer.feaMaps)
        {
            // Sums rows*cols over the top maps, e.g. two 3x4 maps give 24, which is the numbering
            // range backProp uses.
            ret += feaMap.getRows() * feaMap.getCols();
        }

        return ret;
    }

    public int getConvKernalCounts()
    {
        return getConvKernals().size();
    }

    public double[] getOutputVals()
    {
        CNNLayer topLayer = layers.getLast();
        double[] ret = new double[getOutputDims()];
        int index=0;

        for(CNNFeatureMap feaMap: topLayer.feaMaps)
        {
            for(int i=0; i<feaMap.getRows();i++)
            {
                for(int j=0; j<feaMap.getCols(); j++)
                {
                    // Flattens map by map, in row-major order, matching backProp's outputDim
                    // numbering.
                    ret[index++] = feaMap.outputValues[i][j];
                }
            }
        }

        return ret;
    }


    public void setInput(double[][][] pixelsLattice)
    {
        CNNInputLayer inputLayer =(CNNInputLayer)layers.getFirst();
        inputLayer.setInput(pixelsLattice);
    }

    public static void main(String[] args)
    {

        int rows =71;
        int cols = 71;
        CNNNetwork network = new CNNNetwork();
        // 71x71 input with 3 channels, filled with uniform random values below.
        CNNInputLayer input = network.createInputLayer(rows, cols, 3);


        double[][][] pixelsLattice = new double[3][rows][cols];

        for (int z = 0; z < 3; z++)
        {
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    pixelsLattice[z][row][col] = Math.random();
                }
            }
        }

        input.setInput(pixelsLattice);
        // With steps of 2, pooling yields 35x35 maps, since 71/2 truncates to 35.
        network.createPoolLayer(2,2);
        CNNConvLayer conv1 = network.createConvLayer();

        int[] appliedMaps = new int[]{0,1,2};
        // Runs once, so conv1 gets a single feature map over input maps 0, 1 and 2.
        for(int i=0; i<1; i++)
        {
            conv1.addFeatureMap(appliedMaps, 2, 2);
        }

        // Must run after conv1 has its feature map, because buffer sizes come from the top layer's
        // cell count.
        network.allocateBuffer();
        network.forwardProp();
        network.backProp();
        double[] output = network.getOutputVals();



        for(int i=0; i<output.length; i++)
        {
            System.out.printf(",%.4f", output[i]);
        }

        ArrayList<CNNConvKernal> kernals = network.getConvKernals();
        System.out.printf("\nkernal num:%d", kernals.size());
    }
}
