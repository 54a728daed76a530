/*
 * Stand-in (stubs/native, see README) for the JNI library `sift` that
 * com.midadex.isimilar.feature.SiftFeaExtractor loads: the SIFT key points of a JPEG file, found by
 * VLFeat's SIFT (Debian's libvlfeat), as SiftFeaExtractor.WrapStruct[]: x, y and the 128-d
 * descriptor scaled as Lowe's SIFT gives it (0..255). NULL when the file cannot be decoded.
 */
#include <jni.h>
#include <vl/sift.h>
#include "jpegread.h"

#define DESC_LEN 128

struct key_point {
    double x, y;
    float desc[DESC_LEN];
};

JNIEXPORT jobjectArray JNICALL
Java_com_midadex_isimilar_feature_SiftFeaExtractor_extract0(JNIEnv *env, jobject self, jstring fileName)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int width, height;
    unsigned char *gray = read_jpeg(path, 1, &width, &height);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (gray == NULL)
        return NULL;

    vl_sift_pix *image = malloc(sizeof(vl_sift_pix) * width * height);
    for (int i = 0; i < width * height; i++)
        image[i] = gray[i];
    free(gray);

    int count = 0, capacity = 256;
    struct key_point *points = malloc(sizeof(struct key_point) * capacity);
    VlSiftFilt *filter = vl_sift_new(width, height, -1, 3, 0);
    int status = vl_sift_process_first_octave(filter, image);
    while (status != VL_ERR_EOF) {
        vl_sift_detect(filter);
        const VlSiftKeypoint *keys = vl_sift_get_keypoints(filter);
        int nkeys = vl_sift_get_nkeypoints(filter);
        for (int k = 0; k < nkeys; k++) {
            double angles[4];
            int nangles = vl_sift_calc_keypoint_orientations(filter, angles, keys + k);
            for (int a = 0; a < nangles; a++) {
                if (count == capacity) {
                    capacity *= 2;
                    points = realloc(points, sizeof(struct key_point) * capacity);
                }
                points[count].x = keys[k].x;
                points[count].y = keys[k].y;
                vl_sift_calc_keypoint_descriptor(filter, points[count].desc, keys + k, angles[a]);
                count++;
            }
        }
        status = vl_sift_process_next_octave(filter);
    }
    vl_sift_delete(filter);
    free(image);

    jclass wrapClass = (*env)->FindClass(env, "com/midadex/isimilar/feature/SiftFeaExtractor$WrapStruct");
    jmethodID init = (*env)->GetMethodID(env, wrapClass, "<init>", "()V");
    jfieldID xField = (*env)->GetFieldID(env, wrapClass, "x", "D");
    jfieldID yField = (*env)->GetFieldID(env, wrapClass, "y", "D");
    jfieldID descField = (*env)->GetFieldID(env, wrapClass, "feaDesc", "[D");
    jobjectArray result = (*env)->NewObjectArray(env, count, wrapClass, NULL);
    for (int i = 0; result != NULL && i < count; i++) {
        jdouble desc[DESC_LEN];
        for (int j = 0; j < DESC_LEN; j++) {
            double v = 512.0 * points[i].desc[j];
            desc[j] = v < 255 ? v : 255;
        }
        jdoubleArray descArray = (*env)->NewDoubleArray(env, DESC_LEN);
        (*env)->SetDoubleArrayRegion(env, descArray, 0, DESC_LEN, desc);
        jobject wrap = (*env)->NewObject(env, wrapClass, init);
        (*env)->SetDoubleField(env, wrap, xField, points[i].x);
        (*env)->SetDoubleField(env, wrap, yField, points[i].y);
        (*env)->SetObjectField(env, wrap, descField, descArray);
        (*env)->SetObjectArrayElement(env, result, i, wrap);
        (*env)->DeleteLocalRef(env, descArray);
        (*env)->DeleteLocalRef(env, wrap);
    }
    free(points);
    return result;
}
