/*
 * Stand-in (stubs/native, see README): JPEG decoding shared by the JNI libraries sift and tiny,
 * over libjpeg. A decoding error returns NULL instead of ending the JVM.
 */
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

struct jpeg_fail {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void jpeg_fail_exit(j_common_ptr cinfo)
{
    longjmp(((struct jpeg_fail *) cinfo->err)->jump, 1);
}

/* Decodes the JPEG file into rows of `channels` bytes a pixel (1: gray, 3: RGB); free() it. */
static unsigned char *read_jpeg(const char *path, int channels, int *width, int *height)
{
    struct jpeg_decompress_struct cinfo;
    struct jpeg_fail err;
    unsigned char *volatile pixels = NULL;
    FILE *in = fopen(path, "rb");
    if (in == NULL)
        return NULL;
    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = jpeg_fail_exit;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(in);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, in);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = channels == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_start_decompress(&cinfo);
    *width = cinfo.output_width;
    *height = cinfo.output_height;
    pixels = malloc((size_t) *width * *height * channels);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * *width * channels;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(in);
    return pixels;
}
