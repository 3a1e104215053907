/*
 * Native image library behind com.renlador.lanhaicamera.Jni. Pixels are ARGB ints as
 * Bitmap.getPixels gives them; every call reads source and writes dst, both width*height, and
 * keeps each pixel's alpha.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned int pixel;

#define ALPHA(p) ((p) & 0xff000000u)
#define RED(p) ((int) (((p) >> 16) & 0xff))
#define GREEN(p) ((int) (((p) >> 8) & 0xff))
#define BLUE(p) ((int) ((p) & 0xff))

static int clamp(float v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5f));
}

static pixel rgb(pixel alpha, float r, float g, float b)
{
	return alpha | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
}

static int lum(pixel p)
{
	return (RED(p) * 299 + GREEN(p) * 587 + BLUE(p) * 114) / 1000;
}

/* Sobel gradient of the luminance at (x, y), borders repeated. */
static int edge(const pixel *src, int w, int h, int x, int y)
{
	int l[3][3], i, j, gx, gy;
	for (j = -1; j <= 1; j++)
		for (i = -1; i <= 1; i++) {
			int xx = x + i < 0 ? 0 : (x + i >= w ? w - 1 : x + i);
			int yy = y + j < 0 ? 0 : (y + j >= h ? h - 1 : y + j);
			l[j + 1][i + 1] = lum(src[yy * w + xx]);
		}
	gx = l[0][2] + 2 * l[1][2] + l[2][2] - l[0][0] - 2 * l[1][0] - l[2][0];
	gy = l[2][0] + 2 * l[2][1] + l[2][2] - l[0][0] - 2 * l[0][1] - l[0][2];
	return (int) sqrtf((float) (gx * gx + gy * gy));
}

static void brightness(const pixel *src, pixel *dst, int n, float brightness, float contrast)
{
	int i;
	float shift = brightness * 255, scale = 1 + contrast;
	for (i = 0; i < n; i++) {
		pixel p = src[i];
		dst[i] = rgb(ALPHA(p), (RED(p) - 128) * scale + 128 + shift, (GREEN(p) - 128) * scale + 128 + shift,
				(BLUE(p) - 128) * scale + 128 + shift);
	}
}

static float hue2rgb(float p, float q, float t)
{
	if (t < 0)
		t += 1;
	if (t > 1)
		t -= 1;
	if (t < 1.0f / 6)
		return p + (q - p) * 6 * t;
	if (t < 0.5f)
		return q;
	if (t < 2.0f / 3)
		return p + (q - p) * (2.0f / 3 - t) * 6;
	return p;
}

/* Turns the hue by hue degrees; saturation and lightness are added to S and L (0..1). */
static void hsl(const pixel *src, pixel *dst, int n, float hue, float saturation, float lightness)
{
	int i;
	for (i = 0; i < n; i++) {
		pixel p = src[i];
		float r = RED(p) / 255.0f, g = GREEN(p) / 255.0f, b = BLUE(p) / 255.0f;
		float max = fmaxf(r, fmaxf(g, b)), min = fminf(r, fminf(g, b));
		float h = 0, s = 0, l = (max + min) / 2, d = max - min, q, t;
		if (d > 0) {
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == r)
				h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2;
			else
				h = (r - g) / d + 4;
			h /= 6;
		}
		h += hue / 360;
		h -= floorf(h);
		s = fminf(1, fmaxf(0, s + saturation));
		l = fminf(1, fmaxf(0, l + lightness));
		if (s == 0) {
			r = g = b = l;
		} else {
			q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			t = 2 * l - q;
			r = hue2rgb(t, q, h + 1.0f / 3);
			g = hue2rgb(t, q, h);
			b = hue2rgb(t, q, h - 1.0f / 3);
		}
		dst[i] = rgb(ALPHA(p), r * 255, g * 255, b * 255);
	}
}

/*
 * Edge-preserving smoothing: each neighbour within the radius weighs spatialDecay to the power
 * of its distance, times a Gaussian of its colour difference with photometricStdDev as sigma.
 */
static void dermabrasion(const pixel *src, pixel *dst, int w, int h, float spatialDecay, float photometricStdDev)
{
	const int radius = 3;
	float range[766], spatial[2 * 3 + 1][2 * 3 + 1];
	int x, y, i, j;
	for (i = 0; i < 766; i++)
		range[i] = photometricStdDev > 0 ? expf(-(i / 3.0f) * (i / 3.0f) / (2 * photometricStdDev * photometricStdDev))
				: (i == 0);
	for (j = -radius; j <= radius; j++)
		for (i = -radius; i <= radius; i++)
			spatial[j + radius][i + radius] = powf(spatialDecay, sqrtf((float) (i * i + j * j)));
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			pixel c = src[y * w + x];
			float sr = 0, sg = 0, sb = 0, sw = 0;
			for (j = -radius; j <= radius; j++) {
				if (y + j < 0 || y + j >= h)
					continue;
				for (i = -radius; i <= radius; i++) {
					pixel p;
					float wt;
					if (x + i < 0 || x + i >= w)
						continue;
					p = src[(y + j) * w + x + i];
					wt = spatial[j + radius][i + radius]
							* range[abs(RED(p) - RED(c)) + abs(GREEN(p) - GREEN(c)) + abs(BLUE(p) - BLUE(c))];
					sr += wt * RED(p);
					sg += wt * GREEN(p);
					sb += wt * BLUE(p);
					sw += wt;
				}
			}
			dst[y * w + x] = sw > 0 ? rgb(ALPHA(c), sr / sw, sg / sw, sb / sw) : c;
		}
}

/* Flat colours in the given number of levels a channel, with dark edges. */
static void cartoon(const pixel *src, pixel *dst, int w, int h, int levels)
{
	int x, y;
	float step = 255.0f / (levels - 1);
	dermabrasion(src, dst, w, h, 0.8f, 30);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			pixel p = dst[y * w + x];
			if (edge(src, w, h, x, y) > 160)
				dst[y * w + x] = ALPHA(p) | 0x202020u;
			else
				dst[y * w + x] = rgb(ALPHA(p), floorf(RED(p) / step + 0.5f) * step,
						floorf(GREEN(p) / step + 0.5f) * step, floorf(BLUE(p) / step + 0.5f) * step);
		}
}

static void filter(const char *name, const pixel *src, pixel *dst, int w, int h)
{
	int i, n = w * h;
	if (strcmp(name, "reminiscence") == 0) {
		for (i = 0; i < n; i++) {
			pixel p = src[i];
			float r = RED(p), g = GREEN(p), b = BLUE(p);
			dst[i] = rgb(ALPHA(p), r * 0.393f + g * 0.769f + b * 0.189f, r * 0.349f + g * 0.686f + b * 0.168f,
					r * 0.272f + g * 0.534f + b * 0.131f);
		}
	} else if (strcmp(name, "sunset") == 0) {
		for (i = 0; i < n; i++) {
			pixel p = src[i];
			dst[i] = rgb(ALPHA(p), RED(p) * 1.15f + 25, GREEN(p) * 0.95f + 10, BLUE(p) * 0.75f);
		}
	} else if (strcmp(name, "night") == 0) {
		for (i = 0; i < n; i++) {
			pixel p = src[i];
			dst[i] = rgb(ALPHA(p), RED(p) * 0.35f, GREEN(p) * 0.45f + 5, BLUE(p) * 0.7f + 30);
		}
	} else if (strcmp(name, "sketch") == 0) {
		int x, y;
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				int v = clamp(255 - edge(src, w, h, x, y) * 0.6f);
				dst[y * w + x] = rgb(ALPHA(src[y * w + x]), v, v, v);
			}
	} else if (strcmp(name, "cartoon_color") == 0) {
		cartoon(src, dst, w, h, 6);
	} else if (strcmp(name, "cartoon_lowcolor") == 0) {
		cartoon(src, dst, w, h, 3);
	} else if (strcmp(name, "japcool") == 0) {
		for (i = 0; i < n; i++) {
			pixel p = src[i];
			float l = lum(p) * 0.25f;
			dst[i] = rgb(ALPHA(p), RED(p) * 0.7f + l + 25, GREEN(p) * 0.75f + l + 35, BLUE(p) * 0.8f + l + 55);
		}
	} else if (strcmp(name, "test") == 0) {
		dermabrasion(src, dst, w, h, 0.9f, 20);
	} else {
		memcpy(dst, src, sizeof(pixel) * n);
	}
}

JNIEXPORT void JNICALL Java_com_renlador_lanhaicamera_Jni_addBrightness(JNIEnv *env, jclass clazz, jintArray source,
		jintArray dst, jint width, jint height, jfloat bright, jfloat contrast)
{
	jint *s = (*env)->GetIntArrayElements(env, source, NULL);
	jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
	brightness((const pixel *) s, (pixel *) d, width * height, bright, contrast);
	(*env)->ReleaseIntArrayElements(env, source, s, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_renlador_lanhaicamera_Jni_addFilter(JNIEnv *env, jclass clazz, jstring filterName,
		jintArray source, jintArray dst, jint width, jint height)
{
	const char *name = (*env)->GetStringUTFChars(env, filterName, NULL);
	jint *s = (*env)->GetIntArrayElements(env, source, NULL);
	jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
	filter(name, (const pixel *) s, (pixel *) d, width, height);
	(*env)->ReleaseIntArrayElements(env, source, s, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dst, d, 0);
	(*env)->ReleaseStringUTFChars(env, filterName, name);
}

JNIEXPORT void JNICALL Java_com_renlador_lanhaicamera_Jni_addHSL(JNIEnv *env, jclass clazz, jintArray source,
		jintArray dst, jint width, jint height, jfloat hue, jfloat saturation, jfloat lightness)
{
	jint *s = (*env)->GetIntArrayElements(env, source, NULL);
	jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
	hsl((const pixel *) s, (pixel *) d, width * height, hue, saturation, lightness);
	(*env)->ReleaseIntArrayElements(env, source, s, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_renlador_lanhaicamera_Jni_addDermabrasion(JNIEnv *env, jclass clazz, jintArray source,
		jintArray dst, jint width, jint height, jfloat spatialDecay, jfloat photometricStdDev)
{
	jint *s = (*env)->GetIntArrayElements(env, source, NULL);
	jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
	dermabrasion((const pixel *) s, (pixel *) d, width, height, spatialDecay, photometricStdDev);
	(*env)->ReleaseIntArrayElements(env, source, s, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dst, d, 0);
}

/*
 * An NV21 frame of width x height becomes ARGB, turned clockwise by rotation (0, 90, 180, 270),
 * mirrored left-right when mirror is non-zero, then filtered by name.
 */
JNIEXPORT void JNICALL Java_com_renlador_lanhaicamera_Jni_decoderYUVAndAddFilter(JNIEnv *env, jclass clazz,
		jintArray dst, jbyteArray data, jint width, jint height, jint rotation, jint mirror, jstring filterName)
{
	const char *name = (*env)->GetStringUTFChars(env, filterName, NULL);
	jbyte *yuv = (*env)->GetByteArrayElements(env, data, NULL);
	jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
	pixel *rgbs = (pixel *) malloc(sizeof(pixel) * width * height);
	int turned = rotation == 90 || rotation == 270;
	int outW = turned ? height : width, outH = turned ? width : height;
	int x, y;
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++) {
			int l = yuv[y * width + x] & 0xff;
			int uv = width * height + (y >> 1) * width + (x & ~1);
			int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
			int ox, oy;
			switch (rotation) {
			case 90:
				ox = height - 1 - y;
				oy = x;
				break;
			case 180:
				ox = width - 1 - x;
				oy = height - 1 - y;
				break;
			case 270:
				ox = y;
				oy = width - 1 - x;
				break;
			default:
				ox = x;
				oy = y;
				break;
			}
			if (mirror)
				ox = outW - 1 - ox;
			rgbs[oy * outW + ox] = rgb(0xff000000u, l + 1.402f * v, l - 0.344f * u - 0.714f * v, l + 1.772f * u);
		}
	filter(name, rgbs, (pixel *) d, outW, outH);
	free(rgbs);
	(*env)->ReleaseIntArrayElements(env, dst, d, 0);
	(*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, filterName, name);
}
