package com.mitabex.cv.fpursuit.mixed;

import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.FeatureMapper;
import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.ParamEstimator;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.fpursuit.PursuitableExtractor;
import com.mitabex.cv.fpursuit.color.ColorFeaExtractor;
import com.mitabex.cv.fpursuit.color.ColorFeaMapper;
import com.mitabex.cv.fpursuit.color.PursuitableColorFea;
import com.mitabex.cv.fpursuit.texture.PursuitableTextureFea;
import com.mitabex.cv.fpursuit.texture.TextureFeaExtractor;
import com.mitabex.cv.fpursuit.texture.TextureFeaMapper;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * The MixedPursuiter class.
 * It can work with more than one kind of features.
 */
public class MixedPursuiter {
    ArrayList<short[][][]> samples = new ArrayList<short[][][]>();
    ArrayList<short[][][]> refData = new ArrayList<short[][][]>();

    HashMap<FeatureMapper, ArrayList<FeatureMap>> samFeatureMaps = 
        new HashMap<FeatureMapper, ArrayList<FeatureMap>>();
    
    HashMap<FeatureMapper, ArrayList<FeatureMap>> refFeatureMaps = 
        new HashMap<FeatureMapper, ArrayList<FeatureMap>>();
    
    HashMap<Class, FeatureMapper> feaClass2Mapper = new HashMap<Class, FeatureMapper>();
    
    ArrayList<PursuitableExtractor> extractors = new ArrayList<PursuitableExtractor>();
    ArrayList<PursuitableBase> feaPool = new ArrayList<PursuitableBase>();   
    
    ArrayList<PursuitableBase> pursuited = new ArrayList<PursuitableBase>();
    ArrayList<Integer> usedFeasIndex = new ArrayList<Integer>();
    
    double[] weights;
    
    // response table for samples
    double[][] samRespTable;
    
    // response table for references
    double[][] refRespTable;
    
    
    /**
     * Add customized FeatureMapper into the mixed pursuiter.
     * 
     * @param mapper
     */
    public void addFeatureMapper(FeatureMapper mapper) {
        ArrayList<FeatureMap> maps = new ArrayList<FeatureMap>();
        samFeatureMaps.put(mapper, maps);
        
        maps = new ArrayList<FeatureMap>();
        refFeatureMaps.put(mapper, maps);
        
        if(TextureFeaMapper.class.isInstance(mapper)) {
            feaClass2Mapper.put(PursuitableTextureFea.class, mapper);
        }
        
        if(ColorFeaMapper.class.isInstance(mapper)) {
            feaClass2Mapper.put(PursuitableColorFea.class, mapper);
        }
    }
    
    
    /**
     * Build all feature maps for samples and references.
     */
    public void buildFeatureMaps() {
        // build feature map for samples
        Iterator iter = samFeatureMaps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            FeatureMapper mapper = (FeatureMapper) entry.getKey();
            ArrayList<FeatureMap> maps = (ArrayList<FeatureMap>) entry.getValue();
            for (int i = 0; i < samples.size(); i++) {
                maps.add(mapper.map(samples.get(i)));
            }
        }
        
        // build feature map for references
        iter = refFeatureMaps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            FeatureMapper mapper = (FeatureMapper) entry.getKey();
            ArrayList<FeatureMap> maps = (ArrayList<FeatureMap>) entry.getValue();
            for (int i = 0; i < refData.size(); i++) {
                maps.add(mapper.map(refData.get(i)));
            }
        }
    }
    
    
    /**
     * Load sample images.
     * 
     * @param dirName
     * @throws IOException
     */
    public void loadSamples(String dirName) throws IOException {
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(dirName, fileNames);
        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            boolean suc = image.loadFromFile(new File(fileName));
            if (suc) {
                samples.add(image.getColorLattice());
            }
        }
    }
    
    
    /**
     * Load reference data set.
     * 
     * @param dirName
     * @throws IOException
     */
    public void loadReferences(String dirName) throws IOException {
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(dirName, fileNames);
        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            boolean suc = image.loadFromFile(new File(fileName));
            if (suc) {
                refData.add(image.getColorLattice());
            }
        }
    }
    
    
    /**
     * Add customized extractors into the pursuiter. It allows more than
     * one kinds of features to be pursuited in the same time.
     * 
     * @param e
     */
    public void addExtractor(PursuitableExtractor e) {
        extractors.add(e);
    }
    
    
    /**
     * Generate features using added feature extractors.
     */
    public void generateFeaPool() {
        for (PursuitableExtractor extractor : extractors) {
            for (short[][][] sample : samples) {
                feaPool.addAll(extractor.extractFeas((sample)));
            }
        }
        System.out.printf("\nFeature pool size:%d", feaPool.size());
    }
    
    
    /**
     * Use feature map to build the response table.
     */
    public void buildRespTable2() {
        samRespTable = new double[feaPool.size()][samples.size()];
        refRespTable = new double[feaPool.size()][refData.size()];
        
        for(int i = 0; i < feaPool.size(); i++) {
            PursuitableBase fea = feaPool.get(i);
            System.out.printf("\n");
            
            FeatureMapper mapper = feaClass2Mapper.get(fea.getClass());
            
            // sample response
            ArrayList<FeatureMap> sampleFeatureMaps = samFeatureMaps.get(mapper);
            for (int j = 0; j < samples.size(); j++) {
                samRespTable[i][j] = fea.score(sampleFeatureMaps.get(j));
                System.out.printf("%.4f,", samRespTable[i][j]);
            }
            System.out.printf("\n");
            
            ArrayList<FeatureMap> referenceFeatureMaps = refFeatureMaps.get(mapper);
            for (int j = 0; j < refData.size(); j++) {
                refRespTable[i][j] = fea.score(referenceFeatureMaps.get(j));
                System.out.printf("%.4f,", refRespTable[i][j]);
            }
        }
    }
    
    
    /**
     * Build the response table without feature mapper. It just computes
     * the response using the samples and references directly.
     */
    public void buildRespTable() {
        samRespTable = new double[feaPool.size()][samples.size()];
        refRespTable = new double[feaPool.size()][refData.size()];
        
        for(int i = 0; i < feaPool.size(); i++) {
            PursuitableBase fea = feaPool.get(i);
            System.out.printf("\n");
            
            for (int j = 0; j < samples.size(); j++) {
                samRespTable[i][j] = fea.score(samples.get(j));
                System.out.printf("%.4f,", samRespTable[i][j]);
            }
            System.out.printf("\n");
            
            for (int j = 0; j < refData.size(); j++) {
                refRespTable[i][j] = fea.score(refData.get(j));
                System.out.printf("%.4f,", refRespTable[i][j]);
            }
        }
    }
    
    
    /**
     * Get the average response for one specific feature.
     * 
     * @param feaIndex
     * @return
     */
    double getAvgResp(int feaIndex) {
        int samSize = samRespTable[0].length;
        double sum = 0;
        for (int i = 0; i < samSize; i++) {
            sum += samRespTable[feaIndex][i];
        }
        return sum / samSize;
    }
    
    
    /**
     * Check whether the feature is used.
     * 
     * @param feaIndex
     * @return
     */
    boolean isFeaUsed(int feaIndex) {
        for (int i = 0; i < usedFeasIndex.size(); i++) {
            if (feaIndex == usedFeasIndex.get(i)) return true;
        }
        return false;
    }

    
    /**
     * Update weights.
     * 
     * @param selected
     * @param feaIndex
     */
    public void updateWeights(PursuitableBase selected, int feaIndex) {
        for (int i = 0; i < refRespTable[feaIndex].length; i++) {
            weights[i] *= Math.pow((Math.E), 
                    selected.lam * refRespTable[feaIndex][i] - selected.lz);
        }
    }
    
    
    /**
     * One round of feature pursuit process.
     */
    public void iterate() {
        int feas = feaPool.size();
        double maxGain = -65535;
        int selectedIndex = 0;
        Param paramForSelected = null;
        for (int i = 0; i < feas; i++) {
            if (!isFeaUsed(i)) {
                ParamEstimator estimator = new ParamEstimator();
                estimator.refData = refRespTable[i];
                estimator.posData = samRespTable[i];
                estimator.weights = weights;
                Param param = estimator.paramEstimate();
                if (param.gain > maxGain) {
                    maxGain = param.gain;
                    selectedIndex = i;
                    paramForSelected = param;
                }
            }
        }
        if (paramForSelected == null) return;
        
        PursuitableBase fea = feaPool.get(selectedIndex);
        fea.lam = paramForSelected.lam;
        fea.lz = paramForSelected.lz;
        fea.gain = paramForSelected.gain;
        pursuited.add(fea);
        System.out.println(fea); // print the selected feature
        usedFeasIndex.add(selectedIndex);
        updateWeights(fea, selectedIndex);
    }
    
    
    /**
     * To execute iterations.
     * 
     * @param rounds
     */
    public void run(int rounds) {
        init();
        for (int i = 0; i < rounds; i++) {
            iterate();
        }
    }
    
    
    /**
     * Initialization.
     */
    public void init() {
        generateFeaPool();
        buildFeatureMaps();
        buildRespTable2();
 
        // initialize weights
        weights = new double[refRespTable[0].length];
        for (int i = 0; i < refRespTable[0].length; i++) {
            weights[i] = 1;
        }
    }
    
    
    /**
     * To get the model generated.
     * 
     * @return
     */
    public MixedModel getModel() {
        MixedModel model = new MixedModel();
        model.selected = pursuited;
        return model;
    }
    
    public static void main(String[] args) throws IOException {
        MixedPursuiter mixedPursuiter = new MixedPursuiter();
        
        ColorFeaExtractor extractor = new ColorFeaExtractor();
        mixedPursuiter.addExtractor(extractor);
        
        new TextureFeaExtractor();
        
        mixedPursuiter.addFeatureMapper(new ColorFeaMapper());
        
        mixedPursuiter.loadSamples("/Users/someuser/MIRData/selected");
        mixedPursuiter.loadReferences("/Users/someuser/LST/train/neg_96X160_2000");
        mixedPursuiter.run(50);
        
        MixedModel model = mixedPursuiter.getModel();
        model.save(new Configuration(), "/Users/someuser/mixedModel.data");
    }
}
