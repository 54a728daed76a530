/*
 * Checks a trainer's gradients and a small CNN's back-propagation. The first test fixes the
 * trainer's filters and biases to sine and cosine values and runs learn twice with rate 0, showing
 * that the partials depend only on the samples of each call. It then runs learn once with rate
 * 0.01 and expects the objective dist(o1, o2) - dist(o1, o3) to drop. The other two tests compare
 * each conv kernel's back-propagated filter partials with forward differences of the outputs, once
 * over two stacked convs and once over a conv under a max pool.
 */
package com.mitabex.cv.dl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.mitabex.cv.cnn.CNNConvKernal;
import com.mitabex.cv.cnn.CNNNetwork;

public class DLTrainerTest {
	/**
	 * Flattens kernal, plane, row and value in that order; both arrays being compared come through
	 * here, so their elements line up.
	 */
	static double[] flat(double[][][][] partials) {
		ArrayList<Double> values = new ArrayList<Double>();
		for (double[][][] kernal : partials)
			for (double[][] plane : kernal)
				for (double[] row : plane)
					for (double v : row)
						values.add(v);
		double[] ret = new double[values.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = values.get(i);
		return ret;
	}

	static double objective(DLTrainer trainer, TrainingSample s) {
		return trainer.dist(s.o1, s.o2) - trainer.dist(s.o1, s.o3);
	}

	/** the gradient of an update is that of its own samples; a step along it brings o2 nearer to o1 than o3 */
	@Test
	public void eachUpdateFollowsTheGradientOfItsSamples() {
		DLTrainer trainer = new DLTrainer();
		trainer.inputRows = trainer.inputCols = 36;
		trainer.init();
		// Each filter takes its plane count from the trainer's own partials, so setKernalParams
		// gets the shape the trainer computes with; every plane is 5x5 here.
		double[][][][] filters = new double[trainer.getFilterPartial().length][][][];
		double[] biases = new double[filters.length];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = new double[trainer.getFilterPartial()[i].length][5][5];
			for (int d = 0; d < filters[i].length; d++)
				for (int j = 0; j < 5; j++)
					for (int k = 0; k < 5; k++)
						filters[i][d][j][k] = 0.2 * Math.sin(1 + i * 7 + d * 3 + j * 5 + k);
			biases[i] = 0.01 * Math.cos(i);
		}
		trainer.setKernalParams(filters, biases);
		TrainingSample s = new TrainingSample();
		s.o1 = new double[3][36][36];
		s.o2 = new double[3][36][36];
		s.o3 = new double[3][36][36];
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 36; i++)
				for (int j = 0; j < 36; j++) {
					s.o1[c][i][j] = Math.sin(i * 0.3 + j * 0.2 + c);
					// o2 is o1 with its phase moved by 0.3, so it stays close to o1; o3 is an
					// unrelated cosine pattern.
					s.o2[c][i][j] = Math.sin(i * 0.3 + j * 0.2 + c + 0.3);
					s.o3[c][i][j] = Math.cos(i * 0.5 - j * 0.4 + c);
				}
		ArrayList<TrainingSample> samples = new ArrayList<TrainingSample>();
		samples.add(s);

		// With rate 0 the parameters stay put, so both calls see the same network; equal partials
		// show that a call does not add to what an earlier one left.
		trainer.rate = 0;
		trainer.learn(samples);
		double[] first = flat(trainer.getFilterPartial());
		double[] firstBias = trainer.getBiasPartial().clone();
		trainer.learn(samples);
		assertArrayEquals(first, flat(trainer.getFilterPartial()), 1e-12);
		assertArrayEquals(firstBias, trainer.getBiasPartial(), 1e-12);

		double before = objective(trainer, s);
		trainer.rate = 0.01;
		trainer.learn(samples);
		assertTrue(before + " -> " + objective(trainer, s), objective(trainer, s) < before - 0.01);
	}

	/** a 7x7 input under a 3x3 conv map, then a conv (pool == false) or a 2x2 max pool on top */
	static CNNNetwork smallNet(boolean pool) {
		CNNNetwork net = new CNNNetwork();
		double[][] in = new double[7][7];
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				in[i][j] = Math.sin(i * 0.7 + j * 0.3);
		net.createInputLayer(7, 7).setInput(in);
		net.createConvLayer().addFeatureMap(new int[] { 0 }, 1, 1);
		if (pool)
			net.createPoolLayer(2, 2);
		else
			net.createConvLayer().addFeatureMap(new int[] { 0 }, 1, 1);
		net.allocateBuffer();
		return net;
	}

	/** the back-propagated filter partials of every output equal its numeric slope */
	static void assertPartialsAreSlopes(CNNNetwork net) {
		for (CNNConvKernal k : net.getConvKernals()) {
			net.forwardProp();
			net.backProp();
			double[] out = net.getOutputVals();
			for (int j = 0; j < 3; j++)
				for (int l = 0; l < 3; l++) {
					// Forward difference with step 1e-6: each 3x3 weight of plane 0 is moved and
					// then put back before the next, so every slope starts from the same base
					// point; the 1e-4 tolerance covers the truncation error.
					k.getFilter()[0][j][l] += 1e-6;
					net.forwardProp();
					double[] moved = net.getOutputVals();
					k.getFilter()[0][j][l] -= 1e-6;
					for (int d = 0; d < out.length; d++)
						assertEquals((moved[d] - out[d]) / 1e-6, k.getFilterPartials()[d][0][j][l], 1e-4);
				}
		}
	}

	@Test
	public void stackedConvPartialsAreSlopes() {
		assertPartialsAreSlopes(smallNet(false));
	}

	@Test
	public void pooledConvPartialsAreSlopes() {
		assertPartialsAreSlopes(smallNet(true));
	}
}
