package com.mitabex.cv.LST.HoG;

import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;
import com.mitabex.cv.utility.DirVistor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

// HoG-SVM Learner, which generates HoG-SVM learning data and test data
public class HoGLearner {
    String posDirName; // positive training source path
    String negDirName; // negative training source path
    LSTemplate lst = null;
    int cellHalfWidth = 8;
    int cellHalfHeight = 8;
    int cellHoGLength = 9;


    // extracts HoG features of positive and negative samples and writes them into a data file
    public void extract(String trainingFile, int maxPosSamples,int maxNegSamples) throws IOException{
        // calculating positive samples
        ArrayList<String> posFiles = new ArrayList<String>();
        DirVistor.listImgFiles(posDirName, posFiles);
        HoGOperator hOperator = new HoGOperator(lst, cellHalfWidth, cellHalfHeight, cellHoGLength);
        ArrayList<String> posFiles1 = new ArrayList<String>();
        for(int i=0;i<Math.min(posFiles.size(), maxPosSamples);i++){
            posFiles1.add(posFiles.get(i));
        }
        double[][] posHogs = hOperator.calHoGs(posFiles1,160,96);

        // construct data set including positive and negative samples
        File file = new File(trainingFile);
        OutputStream out =  new FileOutputStream(file);
        OutputStreamWriter writer = new  OutputStreamWriter(out);
        BufferedWriter bw = new  BufferedWriter(writer);

        // writing positive samples into file
        for (int i=0;i<posHogs.length;i++){
            writeRecord(bw,posHogs[i],1);
        }
        // calculate negative samples and write into file
        ArrayList<String> negFiles = new ArrayList<String>();
        DirVistor.listImgFiles(negDirName, negFiles);
        ArrayList<String> negFiles1 = new ArrayList<String>();
        for(int i=0;i<Math.min(negFiles.size(),maxNegSamples);i++){
            negFiles1.add(negFiles.get(i));
        }
        double[][] negHogs = hOperator.calHoGs(negFiles1);
        // writing negative samples into file
        for (int i=0;i<negHogs.length;i++){
            writeRecord(bw,negHogs[i],-1);
        }

        bw.close();
        out.close();
    }




    public void writeRecord(BufferedWriter bw, double[] hog, int label) throws IOException{
        String line = new String();
        // write label into file
        if (label==-1){
            line += "-1";
        }
        else{
            line += "+1";
        }

        // write HoG feature into file
        for (int i=0;i<hog.length;i++){
            line += String.format(" %d:%.4f",i+1,hog[i]);
        }
        line += "\n";
        bw.write(line);
    }

    public void genLearningData() throws IOException{
        posDirName = "/Users/user_a/LST/train/pos";
        negDirName = "/Users/user_a/LST/train/neg";
        extract("/Users/user_a/hog-svm-learn.data",1000,2000);
    }

    public void genTestData() throws IOException{
        posDirName = "/Users/user_a/LST/test/pos";
        negDirName = "/Users/user_a/LST/test/neg";
        extract("/Users/user_a/hog-svm-test.data",1000,2000);
    }

    public static void main(String[] args) throws IOException{
        HoGLearner learner = new HoGLearner();
        LSTemplates lsts = new LSTemplates();
        lsts.loadLSTs("/Users/user_a/lsts_hogged_1_5.data");
        learner.lst = lsts.getLST(0);
        learner.genLearningData();
        learner.genTestData();
    }
}
