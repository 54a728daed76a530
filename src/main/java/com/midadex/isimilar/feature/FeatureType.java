package com.midadex.isimilar.feature;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.util.NewInstanceException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A kind of image feature: its name, its id in feature files, the extractor that computes it and
 * the class that holds it.
 */
public class FeatureType {

    private static final Map<String, FeatureType> BY_NAME = new HashMap<String, FeatureType>();

    private static final Map<Short, FeatureType> BY_ID = new HashMap<Short, FeatureType>();

    public static final FeatureType SIFT = new SiftFeat();

    public static final FeatureType GIST = new GistFeat();

    public static final FeatureType COLOR = new FeatureType("color", null, ImColorFeature.class);

    public static final FeatureType HOG = new HoGFeat();

    public static final FeatureType MSER = new MserFeat();

    public static final FeatureType TINY = new TinyFeat();

    private final String name;

    private final short id;

    private final Class<? extends FeaExtractor> extractorClass;

    private final Class<? extends ImFeature> featureClass;

    protected FeatureType(String name, Class<? extends FeaExtractor> extractorClass,
            Class<? extends ImFeature> featureClass) {
        this.name = name;
        this.id = (short) BY_ID.size();
        this.extractorClass = extractorClass;
        this.featureClass = featureClass;
        BY_NAME.put(name, this);
        BY_ID.put(id, this);
    }

    /**
     * @return the type of the name in any case, null if there is none
     */
    public static FeatureType valueOf(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ENGLISH));
    }

    public static FeatureType valueOf(short id) {
        return BY_ID.get(id);
    }

    public short id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Class<? extends ImFeature> getFeatureClass() {
        return featureClass;
    }

    /**
     * @return a new extractor of this feature, inited with the config
     */
    public FeaExtractor newExtractor(Config conf) {
        if (extractorClass == null) {
            throw new UnsupportedOperationException("No extractor for feature " + name);
        }
        FeaExtractor extractor;
        try {
            extractor = extractorClass.newInstance();
        }
        catch (Exception e) {
            throw new NewInstanceException(extractorClass, e);
        }
        extractor.init(conf);
        return extractor;
    }

    @Override
    public String toString() {
        return name;
    }
}
