/*
 * cairo-jni: the native canvas behind com.lib.cairo.CairoJni, drawn with cairo.
 * The pictures and the canvas are global; every call takes one lock, since the
 * UI thread and the canvas thread both call in.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <pthread.h>
#include <cairo.h>

#define MAX_OBJECTS 10

typedef struct {
	cairo_surface_t *image;
	double x, y, scale;
} Picture;

/* Bottom to top. */
static Picture g_pictures[MAX_OBJECTS];
static int g_count = 0;
static int g_active = -1;
static int g_held = 0;
static int g_lastX = 0, g_lastY = 0;
static cairo_surface_t *g_canvas = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static double PictureWidth(const Picture *pic)
{
	return cairo_image_surface_get_width(pic->image) * pic->scale;
}

static double PictureHeight(const Picture *pic)
{
	return cairo_image_surface_get_height(pic->image) * pic->scale;
}

static void DrawScene(cairo_t *cr, int bFrame)
{
	int i;

	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_paint(cr);
	for (i = 0; i < g_count; ++i) {
		Picture *pic = &g_pictures[i];
		cairo_save(cr);
		cairo_translate(cr, pic->x, pic->y);
		cairo_scale(cr, pic->scale, pic->scale);
		cairo_set_source_surface(cr, pic->image, 0, 0);
		cairo_paint(cr);
		cairo_restore(cr);
	}
	if (bFrame && g_active >= 0) {
		Picture *pic = &g_pictures[g_active];
		cairo_set_source_rgb(cr, 0.1, 0.4, 0.9);
		cairo_set_line_width(cr, 2);
		cairo_rectangle(cr, pic->x + 1, pic->y + 1, PictureWidth(pic) - 2, PictureHeight(pic) - 2);
		cairo_stroke(cr);
	}
}

static void Redraw(void)
{
	if (g_canvas != NULL) {
		cairo_t *cr = cairo_create(g_canvas);
		DrawScene(cr, 1);
		cairo_destroy(cr);
		cairo_surface_flush(g_canvas);
	}
}

static void FreeAll(void)
{
	int i;

	for (i = 0; i < g_count; ++i)
		cairo_surface_destroy(g_pictures[i].image);
	g_count = 0;
	g_active = -1;
	g_held = 0;
	if (g_canvas != NULL)
		cairo_surface_destroy(g_canvas);
	g_canvas = NULL;
}

/* Moves the active picture to index iTo; returns 1 when the order changed. */
static int MoveActive(int iTo)
{
	Picture pic;

	if (g_active < 0 || iTo < 0 || iTo >= g_count || iTo == g_active)
		return 0;
	pic = g_pictures[g_active];
	if (iTo > g_active)
		memmove(&g_pictures[g_active], &g_pictures[g_active + 1], (iTo - g_active) * sizeof(Picture));
	else
		memmove(&g_pictures[iTo + 1], &g_pictures[iTo], (g_active - iTo) * sizeof(Picture));
	g_pictures[iTo] = pic;
	g_active = iTo;
	Redraw();
	return 1;
}

enum { ONE_UP, TO_TOP, ONE_DOWN, TO_BOTTOM };

static int Reorder(int iWhere)
{
	int iChanged;

	pthread_mutex_lock(&g_lock);
	{
		int iTargets[] = { g_active + 1, g_count - 1, g_active - 1, 0 };
		iChanged = MoveActive(iTargets[iWhere]);
	}
	pthread_mutex_unlock(&g_lock);
	return iChanged;
}

JNIEXPORT void JNICALL Java_com_lib_cairo_CairoJni_startup(JNIEnv *env, jobject obj,
		jobject assetMngr, jdouble dPxInInchX, jdouble dPxInInchY)
{
	pthread_mutex_lock(&g_lock);
	FreeAll();
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_lib_cairo_CairoJni_shutdown(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&g_lock);
	FreeAll();
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onSize(JNIEnv *env, jobject obj,
		jint iWidth, jint iHeight, jint iStride, jobject bufPixels)
{
	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, bufPixels);

	pthread_mutex_lock(&g_lock);
	if (g_canvas != NULL)
		cairo_surface_destroy(g_canvas);
	g_canvas = cairo_image_surface_create_for_data(pixels, CAIRO_FORMAT_ARGB32, iWidth, iHeight, iStride);
	Redraw();
	pthread_mutex_unlock(&g_lock);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onTouchDown(JNIEnv *env, jobject obj, jint iX, jint iY)
{
	int i, iChanged;

	pthread_mutex_lock(&g_lock);
	for (i = g_count - 1; i >= 0; --i) {
		Picture *pic = &g_pictures[i];
		if (iX >= pic->x && iX < pic->x + PictureWidth(pic)
				&& iY >= pic->y && iY < pic->y + PictureHeight(pic))
			break;
	}
	iChanged = (i != g_active);
	g_active = i;
	g_held = (i >= 0);
	g_lastX = iX;
	g_lastY = iY;
	if (iChanged)
		Redraw();
	pthread_mutex_unlock(&g_lock);
	return iChanged;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onTouchMove(JNIEnv *env, jobject obj, jint iX, jint iY)
{
	int iMoved = 0;

	pthread_mutex_lock(&g_lock);
	if (g_held && (iX != g_lastX || iY != g_lastY)) {
		g_pictures[g_active].x += iX - g_lastX;
		g_pictures[g_active].y += iY - g_lastY;
		g_lastX = iX;
		g_lastY = iY;
		Redraw();
		iMoved = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return iMoved;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onTouchUp(JNIEnv *env, jobject obj, jint iX, jint iY)
{
	pthread_mutex_lock(&g_lock);
	g_held = 0;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_insertImage(JNIEnv *env, jobject obj, jobject bmp)
{
	jclass clsBitmap = (*env)->GetObjectClass(env, bmp);
	jint iWidth, iHeight, iRowBytes, iRow;
	unsigned char *pixels, *dest;
	jobject buf;
	cairo_surface_t *image;
	double dScale = 1;
	int iInserted = 0;

	pthread_mutex_lock(&g_lock);
	if (g_count >= MAX_OBJECTS || g_canvas == NULL)
		goto done;
	iWidth = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, clsBitmap, "getWidth", "()I"));
	iHeight = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, clsBitmap, "getHeight", "()I"));
	iRowBytes = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, clsBitmap, "getRowBytes", "()I"));
	if (iWidth <= 0 || iHeight <= 0 || (pixels = malloc((size_t) iRowBytes * iHeight)) == NULL)
		goto done;
	buf = (*env)->NewDirectByteBuffer(env, pixels, (jlong) iRowBytes * iHeight);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, clsBitmap, "copyPixelsToBuffer",
			"(Ljava/nio/Buffer;)V"), buf);
	if ((*env)->ExceptionCheck(env)) {
		free(pixels);
		goto done;
	}
	image = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, iWidth, iHeight);
	dest = cairo_image_surface_get_data(image);
	for (iRow = 0; iRow < iHeight; ++iRow)
		memcpy(dest + (size_t) iRow * cairo_image_surface_get_stride(image),
				pixels + (size_t) iRow * iRowBytes, (size_t) iWidth * 4);
	cairo_surface_mark_dirty(image);
	free(pixels);

	{
		int iCanvasWidth = cairo_image_surface_get_width(g_canvas);
		int iCanvasHeight = cairo_image_surface_get_height(g_canvas);
		Picture *pic = &g_pictures[g_count];
		if (iWidth > iCanvasWidth)
			dScale = (double) iCanvasWidth / iWidth;
		if (iHeight * dScale > iCanvasHeight)
			dScale = (double) iCanvasHeight / iHeight;
		pic->image = image;
		pic->scale = dScale;
		pic->x = (iCanvasWidth - iWidth * dScale) / 2;
		pic->y = (iCanvasHeight - iHeight * dScale) / 2;
	}
	g_active = g_count++;
	g_held = 0;
	Redraw();
	iInserted = 1;
done:
	pthread_mutex_unlock(&g_lock);
	return iInserted;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_removeActiveImage(JNIEnv *env, jobject obj)
{
	int iRemoved = 0;

	pthread_mutex_lock(&g_lock);
	if (g_active >= 0) {
		cairo_surface_destroy(g_pictures[g_active].image);
		memmove(&g_pictures[g_active], &g_pictures[g_active + 1], (g_count - g_active - 1) * sizeof(Picture));
		g_count--;
		g_active = -1;
		g_held = 0;
		Redraw();
		iRemoved = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return iRemoved;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_getObjectCount(JNIEnv *env, jobject obj)
{
	int iCount;

	pthread_mutex_lock(&g_lock);
	iCount = g_count;
	pthread_mutex_unlock(&g_lock);
	return iCount;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_getMaxObjectCount(JNIEnv *env, jobject obj)
{
	return MAX_OBJECTS;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onBringUp(JNIEnv *env, jobject obj)
{
	return Reorder(ONE_UP);
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onBringToTop(JNIEnv *env, jobject obj)
{
	return Reorder(TO_TOP);
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onSendDown(JNIEnv *env, jobject obj)
{
	return Reorder(ONE_DOWN);
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_onSendToBottom(JNIEnv *env, jobject obj)
{
	return Reorder(TO_BOTTOM);
}

JNIEXPORT jstring JNICALL Java_com_lib_cairo_CairoJni_onSave(JNIEnv *env, jobject obj, jstring fileName)
{
	const char *szName = (*env)->GetStringUTFChars(env, fileName, NULL);
	size_t iLen = strlen(szName);
	char *szPath = malloc(iLen + 5);
	jstring strSaved = NULL;

	strcpy(szPath, szName);
	(*env)->ReleaseStringUTFChars(env, fileName, szName);
	if (iLen < 4 || strcmp(szPath + iLen - 4, ".png") != 0)
		strcat(szPath, ".png");

	pthread_mutex_lock(&g_lock);
	if (g_canvas != NULL) {
		cairo_surface_t *image = cairo_image_surface_create(CAIRO_FORMAT_ARGB32,
				cairo_image_surface_get_width(g_canvas), cairo_image_surface_get_height(g_canvas));
		cairo_t *cr = cairo_create(image);
		DrawScene(cr, 0);
		cairo_destroy(cr);
		if (cairo_surface_write_to_png(image, szPath) == CAIRO_STATUS_SUCCESS)
			strSaved = (*env)->NewStringUTF(env, szPath);
		cairo_surface_destroy(image);
	}
	pthread_mutex_unlock(&g_lock);
	free(szPath);
	return strSaved;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_cairoTest(JNIEnv *env, jobject obj,
		jint iWidth, jint iHeight, jint iStride, jobject bufPixels)
{
	cairo_surface_t *surface = cairo_image_surface_create_for_data(
			(*env)->GetDirectBufferAddress(env, bufPixels), CAIRO_FORMAT_ARGB32, iWidth, iHeight, iStride);
	cairo_t *cr = cairo_create(surface);

	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_paint(cr);
	cairo_set_source_rgb(cr, 0.9, 0.2, 0.2);
	cairo_arc(cr, iWidth / 2.0, iHeight / 2.0, (iWidth < iHeight ? iWidth : iHeight) / 4.0, 0, 2 * M_PI);
	cairo_fill(cr);
	cairo_destroy(cr);
	cairo_surface_destroy(surface);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lib_cairo_CairoJni_getCairoVersion(JNIEnv *env, jobject obj)
{
	return cairo_version();
}
