/*
 * Stand-in (stubs/native, see README) for the JNI library `tiny` that
 * com.midadex.isimilar.feature.TinyFeaExtractor loads: the JPEG file scaled to a 32x32 colour tiny
 * image (each cell the mean of the pixels it covers), 3072 bytes, R, G, B a pixel row by row. Each
 * value is stored less 128: the features are compared as signed bytes, so the distances between
 * tiny images stay those of the pixels. NULL when the file cannot be decoded.
 */
#include <jni.h>
#include "jpegread.h"

#define TINY 32

JNIEXPORT jbyteArray JNICALL
Java_com_midadex_isimilar_feature_TinyFeaExtractor_extract0(JNIEnv *env, jobject self, jstring input)
{
    const char *path = (*env)->GetStringUTFChars(env, input, NULL);
    int width, height;
    unsigned char *rgb = read_jpeg(path, 3, &width, &height);
    (*env)->ReleaseStringUTFChars(env, input, path);
    if (rgb == NULL)
        return NULL;

    jbyte tiny[TINY * TINY * 3];
    for (int ty = 0; ty < TINY; ty++) {
        int y0 = ty * height / TINY, y1 = (ty + 1) * height / TINY;
        if (y1 == y0)
            y1 = y0 + 1;
        for (int tx = 0; tx < TINY; tx++) {
            int x0 = tx * width / TINY, x1 = (tx + 1) * width / TINY;
            if (x1 == x0)
                x1 = x0 + 1;
            for (int c = 0; c < 3; c++) {
                long sum = 0;
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++)
                        sum += rgb[((size_t) y * width + x) * 3 + c];
                long mean = sum / ((long) (y1 - y0) * (x1 - x0));
                tiny[(ty * TINY + tx) * 3 + c] = (jbyte) (mean - 128);
            }
        }
    }
    free(rgb);

    jbyteArray result = (*env)->NewByteArray(env, TINY * TINY * 3);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, TINY * TINY * 3, tiny);
    return result;
}
