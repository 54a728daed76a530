/*
 * Holds package-visible static settings: file-system paths for weights, input features, output,
 * classifiers and located features, plus fixed counts of positive samples, simple features and
 * reference samples.
 */
package com.mitabex.cv.fpursuit.mapred;

public class PursuiterConfig {
	static String sorted_classifiers_file = "";
	/** the weights file*/
	static String sample_weights_file="/fpursuit/weights.data";
	/** the input features*/
	static String feature_input_path  = "";
	static String output_path="";
	/** model file*/
	static String final_classifier_file = "";
	static int pos_samples = 152;
	static int simple_features = 3000;
	static int ref_samples  = 770;
	static String located_features_file = "/fpursuit/located-fea.dat";

}
