/*
 * photoenhance_native: the toning, black and white and adjustments behind NativeLib.
 * Pixels are ARGB_8888 as Bitmap.copyPixelsToBuffer lays them out: the bytes R,G,B,A on Android,
 * B,G,R,A under Robolectric's host graphics. Full-size JPEGs are read and written in that same
 * layout, so one routine serves the preview and the full-size file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

#ifdef __ANDROID__
#define RI 0
#define BI 2
#define JCS_PIXEL JCS_EXT_RGBA
#else
#define RI 2
#define BI 0
#define JCS_PIXEL JCS_EXT_BGRA
#endif
#define GI 1

#define LUM(r, g, b) ((77 * (r) + 150 * (g) + 29 * (b)) >> 8)

typedef struct {
	short curves[3][256];
	const short *tone, *bw, *contrastCurve;
	int saturateShadows, doAdjust, brightness, contrast, saturation, whiteBalance;
} Effects;

static int clamp(int v) {
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

static const short *curve(JNIEnv *env, jshortArray a, short *buf) {
	if (a == NULL) return NULL;
	(*env)->GetShortArrayRegion(env, a, 0, 256, buf);
	return buf;
}

static void setEffects(JNIEnv *env, Effects *e, jshortArray tone, jshortArray bw, jboolean saturateShadows,
		jboolean doAdjust, jshortArray contrastCurve, jint brightness, jint contrast, jint saturation, jint whiteBalance) {
	e->tone = curve(env, tone, e->curves[0]);
	e->bw = curve(env, bw, e->curves[1]);
	e->contrastCurve = curve(env, contrastCurve, e->curves[2]);
	e->saturateShadows = saturateShadows;
	e->doAdjust = doAdjust;
	e->brightness = brightness;
	e->contrast = contrast;
	e->saturation = saturation;
	e->whiteBalance = whiteBalance;
}

/* Replaces n values, stride apart, by their mean over i-r..i+r, cut at the ends. */
static void boxBlur(int *v, int n, int stride, int r, int *prefix) {
	int i;
	prefix[0] = 0;
	for (i = 0; i < n; i++) prefix[i + 1] = prefix[i] + v[i * stride];
	for (i = 0; i < n; i++) {
		int lo = i - r < 0 ? 0 : i - r, hi = i + r + 1 > n ? n : i + r + 1;
		v[i * stride] = (prefix[hi] - prefix[lo]) / (hi - lo);
	}
}

/* Brightness, contrast, saturation and white balance, each -1024..1024 with 0 neutral. */
static void adjust(int *c, const Effects *e) {
	int i, y;
	for (i = 0; i < 3; i++) {
		int v = clamp(c[i] + e->brightness / 8);
		if (e->contrast > 0) v += (e->contrastCurve[v] - v) * e->contrast / 1024;
		else v += (128 - v) * -e->contrast / 1024;
		c[i] = v;
	}
	y = LUM(c[0], c[1], c[2]);
	for (i = 0; i < 3; i++) c[i] = clamp(y + (c[i] - y) * (1024 + e->saturation) / 1024);
	c[0] = clamp(c[0] + e->whiteBalance / 16);
	c[2] = clamp(c[2] - e->whiteBalance / 16);
}

/*
 * Toning lifts each pixel by the gain that the tone curve gives the mean luminance L around it:
 * 1 + tone[L] * (256 - L) / (L * 1024). The neighbourhood is a share of the longer side, so the
 * preview and the full-size file look alike. src and dst may be the same memory.
 */
static int process(const unsigned char *src, unsigned char *dst, int w, int h, const Effects *e) {
	int n = w * h, i, gain[256], c[3];
	int *lum = NULL;
	if (e->tone) {
		int longest = w > h ? w : h, x, y;
		int *prefix = malloc(sizeof(int) * (longest + 1));
		lum = malloc(sizeof(int) * n);
		if (lum == NULL || prefix == NULL) {
			free(lum);
			free(prefix);
			return 0;
		}
		for (i = 0; i < n; i++) lum[i] = LUM(src[4 * i + RI], src[4 * i + GI], src[4 * i + BI]);
		for (y = 0; y < h; y++) boxBlur(lum + y * w, w, 1, longest / 16, prefix);
		for (x = 0; x < w; x++) boxBlur(lum + x, h, w, longest / 16, prefix);
		free(prefix);
		for (i = 1; i < 256; i++) gain[i] = 1024 + e->tone[i] * (256 - i) / i;
		gain[0] = gain[1];
	}
	for (i = 0; i < n; i++) {
		const unsigned char *s = src + 4 * i;
		unsigned char *d = dst + 4 * i;
		c[0] = s[RI];
		c[1] = s[GI];
		c[2] = s[BI];
		if (lum) {
			int k = gain[lum[i]], j, lift = LUM(c[0], c[1], c[2]) * (k - 1024) / 1024;
			for (j = 0; j < 3; j++) c[j] = clamp(e->saturateShadows ? c[j] * k / 1024 : c[j] + lift);
		}
		if (e->bw) c[0] = c[1] = c[2] = e->bw[LUM(c[0], c[1], c[2])];
		if (e->doAdjust) adjust(c, e);
		d[RI] = c[0];
		d[GI] = c[1];
		d[BI] = c[2];
		d[3] = 255;
	}
	free(lum);
	return 1;
}

JNIEXPORT void JNICALL Java_com_obberex_photoenhancepro_NativeLib_processImage(JNIEnv *env, jobject thiz,
		jboolean doToning, jboolean doBW, jboolean doAdjust, jint width, jint height, jshortArray toneCurve,
		jint stripLength, jshortArray bwCurve, jobject src, jobject dst, jboolean saturateShadows,
		jshortArray contrastCurve, jint brightness, jint contrast, jint saturation, jint whiteBalance) {
	Effects e;
	setEffects(env, &e, doToning ? toneCurve : NULL, doBW ? bwCurve : NULL, saturateShadows, doAdjust,
			contrastCurve, brightness, contrast, saturation, whiteBalance);
	if (!process((*env)->GetDirectBufferAddress(env, src), (*env)->GetDirectBufferAddress(env, dst), width, height, &e))
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "processImage");
}

JNIEXPORT void JNICALL Java_com_obberex_photoenhancepro_NativeLib_adjustThumbImage(JNIEnv *env, jobject thiz,
		jobject src, jobject dst, jshortArray contrastCurve, jint width, jint height,
		jint brightness, jint contrast, jint saturation, jint whiteBalance) {
	Effects e;
	setEffects(env, &e, NULL, NULL, 0, 1, contrastCurve, brightness, contrast, saturation, whiteBalance);
	process((*env)->GetDirectBufferAddress(env, src), (*env)->GetDirectBufferAddress(env, dst), width, height, &e);
}

struct jpegError {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void onJpegError(j_common_ptr cinfo) {
	longjmp(((struct jpegError *)cinfo->err)->jump, 1);
}

/* The whole JPEG at path as 4-byte pixels, or NULL where it cannot be read. */
static unsigned char *readJpeg(const char *path, int *w, int *h) {
	struct jpeg_decompress_struct cinfo;
	struct jpegError err;
	unsigned char *volatile pixels = NULL;
	FILE *f = fopen(path, "rb");
	if (f == NULL) return NULL;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = onJpegError;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		fclose(f);
		free(pixels);
		return NULL;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_stdio_src(&cinfo, f);
	jpeg_read_header(&cinfo, TRUE);
	cinfo.out_color_space = JCS_PIXEL;
	jpeg_start_decompress(&cinfo);
	*w = cinfo.output_width;
	*h = cinfo.output_height;
	pixels = malloc((size_t)*w * *h * 4);
	if (pixels == NULL) longjmp(err.jump, 1);
	while (cinfo.output_scanline < cinfo.output_height) {
		JSAMPROW row = pixels + (size_t)cinfo.output_scanline * *w * 4;
		jpeg_read_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	fclose(f);
	return pixels;
}

/* Writes w x h pixels, rows stride bytes apart; 0 where it cannot. */
static int writeJpeg(const char *path, unsigned char *pixels, int w, int h, int stride, int quality) {
	struct jpeg_compress_struct cinfo;
	struct jpegError err;
	FILE *f = fopen(path, "wb");
	if (f == NULL) return 0;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = onJpegError;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		fclose(f);
		return 0;
	}
	jpeg_create_compress(&cinfo);
	jpeg_stdio_dest(&cinfo, f);
	cinfo.image_width = w;
	cinfo.image_height = h;
	cinfo.input_components = 4;
	cinfo.in_color_space = JCS_PIXEL;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, quality, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW row = pixels + (size_t)cinfo.next_scanline * stride;
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	return fclose(f) == 0;
}

/*
 * Tones the JPEG at srcPath at full size and writes it to dstPath. The crop, unless left is -1,
 * is in pixels of the previewWidth x previewHeight preview, right and bottom exclusive.
 */
JNIEXPORT void JNICALL Java_com_obberex_photoenhancepro_NativeLib_processImageFullRes(JNIEnv *env, jobject thiz,
		jboolean doBW, jstring srcPath, jstring dstPath, jshortArray toneCurve, jshortArray bwCurve,
		jint left, jint top, jint right, jint bottom, jint previewWidth, jint previewHeight, jint quality,
		jboolean saturateShadows, jshortArray contrastCurve, jint brightness, jint contrast, jint saturation,
		jint whiteBalance) {
	const char *in = (*env)->GetStringUTFChars(env, srcPath, NULL);
	const char *out = (*env)->GetStringUTFChars(env, dstPath, NULL);
	const char *failed = NULL;
	int w, h, l = 0, t = 0, r, b;
	unsigned char *pixels = readJpeg(in, &w, &h);
	Effects e;
	if (pixels == NULL) {
		failed = in;
	} else {
		setEffects(env, &e, toneCurve, doBW ? bwCurve : NULL, saturateShadows, 1, contrastCurve,
				brightness, contrast, saturation, whiteBalance);
		r = w;
		b = h;
		if (left != -1) {
			l = left * w / previewWidth;
			t = top * h / previewHeight;
			r = right * w / previewWidth;
			b = bottom * h / previewHeight;
		}
		if (!process(pixels, pixels, w, h, &e) || !writeJpeg(out, pixels + ((size_t)t * w + l) * 4, r - l, b - t, w * 4, quality))
			failed = out;
		free(pixels);
	}
	if (failed) {
		char message[4096];
		snprintf(message, sizeof message, "cannot %s %s", failed == in ? "read" : "write", failed);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
	}
	(*env)->ReleaseStringUTFChars(env, srcPath, in);
	(*env)->ReleaseStringUTFChars(env, dstPath, out);
}
