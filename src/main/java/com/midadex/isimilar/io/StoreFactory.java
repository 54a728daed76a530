package com.midadex.isimilar.io;

import com.midadex.isimilar.Config;
import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.admin.WarehouseConfig;

import java.io.IOException;

/**
 * The factory class that used to generate tag databases, image databases and
 * image writers. The configuration "isimilar.io.factory.impl" in the
 * configuration file is used to specify the customer's factory implement. A
 * {@link #init(Config)} method from config will be called by the framework to
 * initialize the factory.
 * <p>
 * The implementation class is instantiated using reflection with its no-arg
 * constructor.
 * </p>
 */
public abstract class StoreFactory {
    /**
     * Will be called right after instantiated.The impl of this method must not
     * call any other functions of the same factory.
     * 
     * @param conf
     *            Configurations
     * @throws SimilarException
     */
    protected abstract void init(Config conf) throws SimilarException;

    /**
     * Construct a readable, writable warehouse database that stores content
     * descriptions of images. The name will be specified by caller, and the
     * implement of this class just need to obey the methods in
     * {@link TaggedImageDatabase} interface that store the image contents and
     * tags about the image, other functions are needless.
     * 
     * @param name
     *            The database name
     * @param conf
     *            The warehouse configuration
     * @return The database
     * @throws SimilarException
     *             .
     * @throws IOException
     */
    public abstract TaggedImageDatabase openTaggedImageDatabase(String name,
            WarehouseConfig conf) throws SimilarException, IOException;

    /**
     * Open a image storer that stores raw images. The image storer only support
     * writable operation. Random access is not allowed, and if you need to read
     * them, use other methods besides.
     * 
     * @param name
     *            The database name
     * @return The database
     * @throws SimilarException
     *             .
     * @throws IOException
     */
    public abstract RawImageStorer openImageStorer(String name)
            throws SimilarException, IOException;

    /**
     * Handle VM stop, do some clean ups
     * 
     * @throws SimilarException
     */
    public abstract void close() throws SimilarException;
}
