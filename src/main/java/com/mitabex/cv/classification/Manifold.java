package com.mitabex.cv.classification;

import java.util.ArrayList;

public class Manifold {
	
	ArrayList<ImRepresentation> images=new ArrayList<ImRepresentation>();
	ProbModel probModel=null;
	ImParser parser=null;
	
	public Manifold(ImParser parser)
	{
		this.parser=parser;
	}
	
	/*
	 *  add train image to the manifold
	 */
	public void addImage(String imageFile)
	{
		images.add(parser.parseImage(imageFile));
	}
	
	/*
	 * select the relative dimensions after clustering
	 */
	public void selectFeature()
	{
		
	}
	/*
	 * when feature is selected, learn the model
	 */
	public void leanProbModel()
	{
		
	}
	public ProbModel getProbModel()
	{
		return probModel;
	}
	

}
