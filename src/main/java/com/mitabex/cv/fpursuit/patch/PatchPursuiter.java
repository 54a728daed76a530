/*
 * Builds pools of image-patch features from training images and picks informative ones among them.
 * loadData fills samData with positive images and refData with background images, each stored as a
 * PatchMap colour lattice. The extract and gen methods cut rectangles made of 8-pixel cells from
 * those images. Each patch gets a soft HoG descriptor plus a copy of its pixels. estimateParam
 * fits lam, lz and gain for a patch using the reference data, the features in selectedFeas and the
 * mean response on the samples, and the selection methods rank patches by those values. Data must
 * be loaded before any extraction, scoring or estimation.
 */
package com.mitabex.cv.fpursuit.patch;

import com.mitabex.cv.LST.HoG.HoGOperator;
import com.mitabex.cv.fpursuit.FeatureMap;
import com.mitabex.cv.fpursuit.Param;
import com.mitabex.cv.fpursuit.PursuitableBase;
import com.mitabex.cv.utility.DirVistor;
import com.mitabex.cv.utility.DistUtl;
import com.mitabex.cv.utility.MyImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class PatchPursuiter {

    /**
     * Features picked so far by selectInformatives2; estimateParam passes this list to
     * exp2lamTable, so every estimate depends on what was selected before it.
     */
    ArrayList<PursuitableBase> selectedFeas = new ArrayList<PursuitableBase>();
    /**
     * Positive images, one PatchMap each, in load order; the extractors and avgResponse cast or
     * score every entry, so only PatchMap content belongs here.
     */
    ArrayList<FeatureMap> samData = new ArrayList<FeatureMap>();
    /**
     * Background images; estimateParam attaches this list to each patch before its reference
     * distribution is computed.
     */
    ArrayList<FeatureMap> refData = new ArrayList<FeatureMap>();
    ArrayList<PursuitablePatchFea> selectedPatches = 
            new ArrayList<PursuitablePatchFea>();
    
    public PatchPursuiter() {
        
    }
    
    /**
     * Pursuiter load positive sample and reference data for training.
     * The positive sample data is read from a directory and we assume that 
     * images in this dir are occupied by a full object.
     * And we assume background images are full background.
     * @param samDirName
     * @param refDirName
     * @throws IOException 
     */
    public void loadData(String samDirName, String refDirName) throws IOException {
        ArrayList<String> sampleFileNames = new ArrayList<String>();
        ArrayList<String> refFileNames = new ArrayList<String>();
        DirVistor.listImgFiles(samDirName, sampleFileNames);
        DirVistor.listImgFiles(refDirName, refFileNames);
        // Only sample maps get an imageID, counted from 0 in listing order, so on a fresh instance
        // a sample's ID equals its position in samData; loadData appends, so calling it twice
        // duplicates the data.
        int index = 0;
        for (String fileName : sampleFileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            PatchMap matrix = new PatchMap();
            // The extractors read this lattice as [channel][row][column] with three channels.
            matrix.content = image.getColorLattice();
            matrix.imageID = index++;
            samData.add(matrix);
        }
        for (String fileName : refFileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            PatchMap matrix = new PatchMap();
            matrix.content = image.getColorLattice();
            refData.add(matrix);
        }
    }
    
    public void exportPatch(String fileName, PursuitablePatchFea patch) {
        MyImage.writeImage(patch.content, fileName);
    }
    
    
    
    /**
     * Estimate initial trade off and ratio with the initial feature patch.
     * Here we assume that patch is already extracted from the first sample
     */
    public void estimateInitialParams(PursuitablePatchFea patch) {
        // Prints the mean score over the samples and the mean over the references; if either list
        // is empty, 0.0 divided by 0 prints NaN.
        double possum = 0.0f;
        for (FeatureMap map : samData) {
            PatchMap matrix = (PatchMap)map;
            double score = patch.score(matrix);
            possum += score;
        }
        double negsum = 0.0f;
        for (FeatureMap map : refData) {
            PatchMap matrix = (PatchMap)map;
            double score = patch.score(matrix);
            negsum += score;
        }
        System.out.printf("\n%.4f,%.4f",possum/samData.size(),negsum/refData.size());
    }
    
    /**
     * Extract sample patches from a fixed rectangle part of samples
     * @param top
     * @param left
     * @param rowCells
     * @param colCells
     */
    ArrayList<PursuitablePatchFea> extractSamplePatches(int top, int left, 
            int rowCells, int colCells) {
        // One patch per sample, all from the same rectangle: rowCells*8 rows by colCells*8 columns
        // from (top, left), e.g. top 64, left 64, 2x2 cells covers rows and columns 64 to 79.
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        for (FeatureMap map : samData) {
            PatchMap matrix = (PatchMap)map;
            short[][][] content = matrix.content;
            PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d,
                    -20.0d, 10.0d, 100, 100);
            
            // The cell size 8 passed here must match cellSize and the pixel copy below, or the
            // descriptor and the stored pixels would cover different areas.
            patch.hog = HoGOperator.calSoftHoG(top, left, 8, rowCells, colCells, 9, content);

            patch.content = new short[3][rowCells * 8][colCells * 8];
            patch.top = top;
            patch.left = left;
            patch.cellSize = 8;
            patch.rowCells = rowCells;
            patch.colCells = colCells;

            // Copies every channel pixel by pixel; top + rowCells*8 and left + colCells*8 must
            // stay within the image, or the array access throws.
            for (int i = 0; i < rowCells * 8; i++) {
                for (int j = 0; j < colCells * 8; j++) {
                    patch.content[0][i][j] = content[0][i + top][j + left];
                    patch.content[1][i][j] = content[1][i + top][j + left];
                    patch.content[2][i][j] = content[2][i + top][j + left];
                }
            }

            patches.add(patch);
        }
        return patches;
    }
    
    ArrayList<PursuitablePatchFea> extractSamplePatches(int patchNum) {
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        
        
        return patches;
    }
    
    /**
     * Same rectangle cut as the four-argument version, but only from the first num samples; num
     * above samData.size() throws IndexOutOfBoundsException.
     */
    ArrayList<PursuitablePatchFea> extractSamplePatches(int top, int left, 
            int rowCells, int colCells, int num) {
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        for (int sam = 0; sam < num; sam++) {
            FeatureMap map = samData.get(sam);
            PatchMap matrix = (PatchMap)map;
            short[][][] content = matrix.content;
            PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d,
                    -20.0d, 10.0d, 100, 100);
            
            patch.hog = HoGOperator.calSoftHoG(top, left, 8, rowCells, colCells, 9, content);

            patch.content = new short[3][rowCells * 8][colCells * 8];
            patch.top = top;
            patch.left = left;
            patch.cellSize = 8;
            patch.rowCells = rowCells;
            patch.colCells = colCells;

            for (int i = 0; i < rowCells * 8; i++) {
                for (int j = 0; j < colCells * 8; j++) {
                    patch.content[0][i][j] = content[0][i + top][j + left];
                    patch.content[1][i][j] = content[1][i + top][j + left];
                    patch.content[2][i][j] = content[2][i + top][j + left];
                }
            }

            patches.add(patch);
        }
        return patches;
    }
    
    
    /**
     * Runs ten rounds of greedy selection. Each round re-estimates every patch not yet selected,
     * because selectedFeas has grown and the estimates depend on it. The rounds sort by the
     * patch's natural ordering and mark the first one as selected. If no unselected patch remains,
     * get(0) on the empty list throws.
     */
    void selectInformatives2(ArrayList<PursuitablePatchFea> patches, double minGain, double removeThresh) {
        int rounds = 0;
        while (rounds++ < 10) {
            ArrayList<PursuitablePatchFea> selected = new ArrayList<PursuitablePatchFea>();
            
            for (int i = 0; i < patches.size(); i++) {
                PursuitablePatchFea patch = patches.get(i);
                if (!patch.isSelected) {
                    Param param = estimateParam(patch);
                    patch.lam = param.getLam();
                    patch.lz = param.getLz();
                    patch.gain = param.getGain();
                    String fileName = String.format("/Users/user/101/output/%d.jpg",i);
                    exportPatch(fileName, patch);
                    selected.add(patch);
                    fileName = String.format("/Users/user/101/patches/%d.jpg",i);
                    exportPatch(fileName, patch);
                }
            }
            Collections.sort(selected);
            selected.get(0).isSelected = true;
            selectedFeas.add(selected.get(0));
            int feas = selectedFeas.size();
            System.out.printf("\nselected lam:%.4f,lz:%.4f,gain:%.4f",
                    selectedFeas.get(feas - 1).lam,
                    selectedFeas.get(feas - 1).lz,
                    selectedFeas.get(feas - 1).gain);
        }
        // Writes each selected feature as an image, numbered by selection order.
        for (int i = 0; i < selectedFeas.size(); i++) {
            String fileName = String.format("/Users/user/101/output/removed/%d.jpg",i);
            exportPatch(fileName, (PursuitablePatchFea)selectedFeas.get(i));
        }
    }
    
    /**
     * Keeps patches whose gain exceeds minGain, sorts them, then drops redundant ones greedily.
     * For each pair i < j, a still-kept patch i marks j removed when their score correlation
     * exceeds removeThresh. Example with threshold 0.8 and sorted A, B, C: corr(A,B)=0.9 removes
     * B. A later corr(B,C)=0.95 has no effect because B is already removed, so C survives unless
     * corr(A,C) is also above 0.8.
     */
    ArrayList<PursuitablePatchFea> selectInformatives(ArrayList<PursuitablePatchFea> patches, double minGain, double removeThresh) {
        ArrayList<PursuitablePatchFea> selected = new ArrayList<PursuitablePatchFea>();
        ArrayList<PursuitablePatchFea> useful = new ArrayList<PursuitablePatchFea>();
        
        for (int i = 0; i < patches.size(); i++) {
            PursuitablePatchFea patch = patches.get(i);
            Param param = estimateParam(patch);
            patch.lam = param.getLam();
            patch.lz = param.getLz();
            patch.gain = param.getGain();
            String fileName = String.format("/Users/user/101/output/%d.jpg",i);
            if (param.getGain() > minGain) {
                exportPatch(fileName, patch);
                selected.add(patch);
            }
            fileName = String.format("/Users/user/101/patches/%d.jpg",i);
            exportPatch(fileName, patch);
        }
        
        Collections.sort(selected);
        
        for (int i = 0; i < selected.size(); i++) {
            System.out.printf("\n");
            PursuitablePatchFea patch0 = selected.get(i);
            for (int j = i; j < selected.size(); j++) {
                PursuitablePatchFea patch1 = selected.get(j);
                double gain = corr(patch0,patch1);
                if (i != j && gain > removeThresh && !patch0.removed) {
                    patch1.removed = true;
                }
                // Prints one row per i: infoGain of patch i against itself and every later patch.
                System.out.printf("%.4f,", infoGain(patch0, patch1));
            }
        }
        
        for (int i = 0; i <selected.size(); i++) {
            if (!selected.get(i).removed) {
                useful.add(selected.get(i));
                String fileName = String.format("/Users/user/101/output/removed/%d.jpg",
                        (int)(Math.random() * 10000));
                exportPatch(fileName, selected.get(i));
            }
        }
        return useful;
    }
    
    /**
     * Extract all grayed patches with hog.
     * 
     * @param strDirName patches directory
     * @param top
     * @param left
     * @param rowCells
     * @param colCells
     * @return List of grayed patches.
     */
    ArrayList<PursuitablePatchFea> extractPatches(String strDirName, int top, int left, 
            int rowCells, int colCells) throws IOException {
        // Reads every image in the directory and cuts one patch from the same rectangle of each.
        // The constructor arguments differ from the ones the sample extractors use.
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        ArrayList<String> fileNames = new ArrayList<String>();
        DirVistor.listImgFiles(strDirName, fileNames);
        
        for (String fileName : fileNames) {
            MyImage image = new MyImage();
            image.loadFromFile(new File(fileName));
            short[][][] content = image.getColorLattice();
            PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d,
                    -15.0d, 5d, 100, 100);
            
            patch.hog = HoGOperator.calSoftHoG(top, left, 8, rowCells, colCells, 9, content);

            patch.content = new short[3][rowCells * 8][colCells * 8];
            patch.top = top;
            patch.left = left;
            patch.cellSize = 8;
            patch.rowCells = rowCells;
            patch.colCells = colCells;

            for (int i = 0; i < rowCells * 8; i++) {
                for (int j = 0; j < colCells * 8; j++) {
                    patch.content[0][i][j] = content[0][i + top][j + left];
                    patch.content[1][i][j] = content[1][i + top][j + left];
                    patch.content[2][i][j] = content[2][i + top][j + left];
                }
            }

            patches.add(patch);
        }
        return patches;
    }
    
    /**
     * The average response for a patch we assume that it's a person
     */
    double avgResponse(PursuitablePatchFea patch) {
        // Mean score over all samples; with no samples this returns NaN.
        double sum = 0.0f;
        for (FeatureMap map : samData) {
            sum += patch.score(map);
        }
        return sum / samData.size();
    }
    
    /**
     * The information gain between two patches
     */
    double infoGain(PursuitablePatchFea patch0, PursuitablePatchFea patch1) {
        // Scales the L2 distance between the two HoG descriptors by patch0's lam and subtracts
        // patch0's lz, so swapping the arguments can change the result. Example: distance 2.0, lam
        // 3, lz 1 gives 5.
        double resp = DistUtl.L2Dist(patch0.hog, patch1.hog);
        double gain = patch0.lam * resp - patch0.lz;
        return gain;
    }
    
    /**
     * Pearson correlation of the two patches' per-sample score arrays over the first
     * samData.size() entries, so both arrays must be at least that long. Example: [1,2,3] and
     * [2,4,6] give covariance 4/3 over sqrt(2/3)*sqrt(8/3) = 4/3, so 1.0. A constant score array
     * has zero variance and makes the division yield NaN or infinity.
     */
    double corr(PursuitablePatchFea patch0, PursuitablePatchFea patch1) {
        int samples = samData.size();
        double meanI = 0.0;
        double meanJ = 0.0;
        for (int i = 0; i < samples; i++) {
            meanI += patch0.scores[i];
            meanJ += patch1.scores[i];
        }
        meanI = meanI / samData.size();
        meanJ = meanJ / samData.size();
        
        double varI = 0.0;
        double varJ = 0.0;
        double corr = 0.0;
        for (int i = 0; i < samData.size(); i++) {
            varI += (patch0.scores[i] - meanI) * (patch0.scores[i] - meanI);
            varJ += (patch1.scores[i] - meanJ) * (patch1.scores[i] - meanJ);
            corr += (patch0.scores[i] - meanI) * (patch1.scores[i] - meanJ);
        }
        varI = varI / samData.size();
        varJ = varJ / samData.size();
        corr = corr / samData.size();
        corr = corr / (Math.sqrt(varI) * Math.sqrt(varJ));
        return corr;
    }
    
    Param estimateParam(PursuitablePatchFea patch) {
        // Attaches the reference data, computes the reference distribution, then builds the lam
        // table against the features selected so far; estimate below runs after all three.
        patch.setRefData(refData);
        patch.calRefDistribution();
        patch.exp2lamTable(selectedFeas);
        double[] lams = patch.getLams();
        patch.getExps();
        patch.getLzs();
        
        for (int i = 0; i < lams.length; i++) {
        }
        double avgResp = avgResponse(patch);
        Param param = patch.estimate(avgResp);
        // Gain is the average sample response times lam minus lz, e.g. response 0.5, lam 4, lz 1.2
        // gives 0.8.
        double gain = avgResp * param.getLam() - param.getLz();
        param.setGain(gain);
        System.out.printf("\nresp:%.4f,gain:%.4f",avgResp,gain);
        return param;
    }
    
    /**
     * Generate a pool of grayed patches for selection.
     * @param patchFile
     * @param patchNum
     * @throws IOException 
     */
    public void genPatchPool(String patchFile, int patchNum) throws IOException {
        // Loads fixed training directories, then draws random patches until patchNum of them pass
        // the bounds check, and saves the pool to patchFile.
        loadData("/Users/user/LST/train/pos_96X160",
                "/Volumes/Work/Papers/ImageDB/pursuiter_test/reference_small");
        ArrayList<PursuitablePatchFea> patches = new ArrayList<PursuitablePatchFea>();
        int count = 0;
        while (count < patchNum) {
            // Generate a random patch
            int imIndex = (int)(Math.random() * samData.size());
            FeatureMap map = samData.get(imIndex);
            PatchMap matrix = (PatchMap) map;
            short[][][] content = matrix.content;
            PursuitablePatchFea patch = new PursuitablePatchFea(0.0d, 4.0d,-20.0d, 10.0d, 100, 100);
            
            // top falls in [16, 143], left in [16, 79], and each cell count in 1 to 4.
            int top = (int)(16 + Math.random() * 128 );
            int left = (int)(16 + Math.random() * 64) ;
            int rowCells = (int)(Math.random() * 4) + 1;
            int colCells = (int)(Math.random() * 4) + 1;

            // TODO: It's ugly for SizeX and sizeY
            if (top + rowCells * 8 > 144 || left + colCells * 8 >= 80) {
                continue;
            }

            System.out.printf("\nid:%d,top:%d,left:%d,height:%d,width:%d",imIndex,top,left,rowCells,colCells);
            patch.hog = HoGOperator.calSoftHoG(top, left, 8, rowCells, colCells, 9, content);

            patch.content = new short[3][rowCells * 8][colCells * 8];
            patch.top = top;
            patch.left = left;
            patch.cellSize = 8;
            patch.rowCells = rowCells;
            patch.colCells = colCells;

            for (int i = 0; i < rowCells * 8; i++) {
                for (int j = 0; j < colCells * 8; j++) {
                    patch.content[0][i][j] = content[0][i + top][j + left];
                    patch.content[1][i][j] = content[1][i + top][j + left];
                    patch.content[2][i][j] = content[2][i + top][j + left];
                }
            }
            patches.add(patch);
            count++;
        }
        PursuitablePatches.save(patches, patchFile);
    }
    
    /**
     * Cuts 2x2-cell patches on a 16-pixel grid, tops 16 to 144 and lefts 16 to 80. Each of the 45
     * positions takes the first 100 samples, giving 4500 patches saved to patchFile.
     */
    public void getPatchPool(String dirName, String patchFile) throws IOException {
        loadData("/Users/user/LST/train/pos_96X160",
                "/Volumes/Work/Papers/ImageDB/pursuiter_test/reference_small");
        ArrayList<PursuitablePatchFea> feaPool = new ArrayList<PursuitablePatchFea>();
        
        for (int i = 1;i < 10; i++) {
            for (int j = 1; j < 6; j++) {
                int top = i * 16;
                int left = j * 16;
                ArrayList<PursuitablePatchFea> patches = extractSamplePatches(top, 
                        left, 2, 2, 100);
                feaPool.addAll(patches);               
            }
        }
        
        PursuitablePatches.save(feaPool, patchFile);
    }
    
    /**
     * Generates and saves a pool of 20000 randomly placed patches.
     */
    public static void main (String args[]) throws IOException {
        PatchPursuiter pursuiter = new PatchPursuiter();
        
        pursuiter.genPatchPool("/Users/user/fpursuiter/person-patch-pool.data",
                20000);
        
        boolean flag = false;

        if (flag) {
            ArrayList<PursuitablePatchFea> selected = new ArrayList<PursuitablePatchFea>();
            pursuiter.loadData("/Volumes/Work/Papers/ImageDB/pursuiter_test/samples_small",
                    "/Volumes/Work/Papers/ImageDB/pursuiter_test/reference_small");
            ArrayList<PursuitablePatchFea> feaPool = new ArrayList<PursuitablePatchFea>();

            for (int i = 4;i < 6; i++) {
                for (int j = 4; j < 6; j++) {
                    int top = i * 16;
                    int left = j * 16;
                    ArrayList<PursuitablePatchFea> patches = pursuiter.extractSamplePatches(top, left, 2, 2);
                    feaPool.addAll(patches);               
                }
            }
            selected.addAll(feaPool);

            for (int i = 0; i < selected.size(); i++) {
                selected.get(i).patchID = i;
            }

            PursuitablePatches.save(selected, "/Users/user/fpursuiter/feature-pool-20000.data");
        }
        
    }
}
