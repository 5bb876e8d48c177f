/*
 * Stands in for the native host program's library: every host native of gim.MapaAccess,
 * gim.MessageNotifier and gim.raster.RasterDrawParam. Natives that log or build Java objects
 * forward to the static methods of the Java stand-in stubs.host.Host; the others give the host's
 * plain answer here: holders, lists and maps left empty, dialogs answered "cancel", no key pressed.
 * Loaded like the host's library: setDllLocation(absolute path) + loadDll().
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux host.c -o libgimhost.so
 */
#include <jni.h>

#define HOST "stubs/host/Host"

/* The static method of Host, or NULL with the Java exception pending. */
static jmethodID host(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, HOST);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL(T, name, sig, ...) \
    jclass c; jmethodID m = host(env, &c, name, sig); \
    return m ? (*env)->CallStatic##T##Method(env, c, m, ##__VA_ARGS__) : 0
#define CALL_VOID(name, sig, ...) \
    jclass c; jmethodID m = host(env, &c, name, sig); \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)

JNIEXPORT void JNICALL Java_gim_MessageNotifier_translateMsgParams(JNIEnv *env, jobject self,
        jobject o, jlong cTargetObjectPtr, jlong cHandent, jint issuingTool)
{
    CALL_VOID("translateMsgParams", "(Ljava/lang/Object;JJI)V", o, cTargetObjectPtr, cHandent, issuingTool);
}

JNIEXPORT void JNICALL Java_gim_MapaAccess_getWaterMark(JNIEnv *env, jobject self, jobject waterMark)
{
    CALL_VOID("getWaterMark", "(Ljavax/xml/ws/Holder;)V", waterMark);
}

/* Print frame variables: the host has no map sheets, KERG, systematics, user or object data. */
JNIEXPORT void JNICALL Java_gim_MapaAccess_getMapEmblemArrFromArea(JNIEnv *env, jobject self,
        jobjectArray box, jint limit, jobject emblems) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getMapEmblemArrFromCurrentKERG(JNIEnv *env, jobject self,
        jint limit, jobject emblems) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getCurrentKERG(JNIEnv *env, jobject self, jobject kerg) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getAttributeForCurrentKERG(JNIEnv *env, jobject self,
        jstring attribName, jobject value) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getSectionNeighbour(JNIEnv *env, jobject self,
        jobjectArray box, jint systemCode, jint direction, jobject neighbour) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getSystematicsLevel(JNIEnv *env, jobject self,
        jobjectArray box, jint systemCode, jobject usl) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getUserLoginInfo(JNIEnv *env, jobject self,
        jstring link, jobject login) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getAttributeForObject(JNIEnv *env, jobject self,
        jstring attribName, jstring cObjectUUID, jobject value) {}

JNIEXPORT void JNICALL Java_gim_MapaAccess_selectObjectId(JNIEnv *env, jobject self)
{
    CALL_VOID("selectObjectId", "()V");
}

JNIEXPORT jboolean JNICALL Java_gim_MapaAccess_startProgressBar(JNIEnv *env, jobject self,
        jlong maxValue, jlong x, jstring text)
{
    CALL(Boolean, "startProgressBar", "(JJLjava/lang/String;)Z", maxValue, x, text);
}

JNIEXPORT void JNICALL Java_gim_MapaAccess_stopProgressBar(JNIEnv *env, jobject self)
{
    CALL_VOID("stopProgressBar", "()V");
}

JNIEXPORT jint JNICALL Java_gim_MapaAccess_setPositionInProgressBar(JNIEnv *env, jobject self, jlong pos)
{
    CALL(Int, "setPositionInProgressBar", "(J)I", pos);
}

/* Returns an error and leaves the holder alone. */
JNIEXPORT jobject JNICALL Java_gim_MapaAccess_loadSymbolDef(JNIEnv *env, jobject self,
        jstring file, jobject symbolDef)
{
    CALL(Object, "loadSymbolDef", "(Ljava/lang/String;)Lgim/util/JavaToCError;", file);
}

/* Host dialogs: answered "cancel". */
JNIEXPORT jboolean JNICALL Java_gim_MapaAccess_showCustomPrintColorsDialog(JNIEnv *env, jobject self,
        jobject customMapping) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_gim_MapaAccess_showWMSConfigDialog(JNIEnv *env, jobject self) { return 2; }

JNIEXPORT void JNICALL Java_gim_MapaAccess_fetchObjects(JNIEnv *env, jobject self,
        jobjectArray jobs, jobject objectList)
{
    CALL_VOID("fetchObjects", "([Ljava/lang/Object;Ljava/util/List;)V", jobs, objectList);
}

JNIEXPORT void JNICALL Java_gim_MapaAccess_fetchIdentifier(JNIEnv *env, jobject self,
        jint sectionId, jstring identifier, jobject objectList)
{
    CALL_VOID("fetchIdentifier", "(ILjava/lang/String;Ljava/util/List;)V", sectionId, identifier, objectList);
}

/* No stored colour schemes, WMS configurations or free-text values. */
JNIEXPORT void JNICALL Java_gim_MapaAccess_getColorMappingConfigArr(JNIEnv *env, jobject self,
        jobject configName, jobject configValue) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getColorMappingArr(JNIEnv *env, jobject self,
        jstring configName, jint option0, jobject mapping) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_loadWMSConfig(JNIEnv *env, jobject self, jobject wmsConfig) {}
JNIEXPORT void JNICALL Java_gim_MapaAccess_getFreeTextAttributes(JNIEnv *env, jobject self,
        jstring frameName, jobject freeTextAttrib) {}

JNIEXPORT void JNICALL Java_gim_MapaAccess_saveWMSConfig(JNIEnv *env, jobject self, jobject wmsConfig)
{
    CALL_VOID("saveWMSConfig", "(Ljava/util/List;)V", wmsConfig);
}

JNIEXPORT void JNICALL Java_gim_MapaAccess_storeFreeTextAttributes(JNIEnv *env, jobject self,
        jstring frameName, jobject attrib)
{
    CALL_VOID("storeFreeTextAttributes", "(Ljava/lang/String;Ljava/util/List;)V", frameName, attrib);
}

/* No fonts to register, no cache to clean, no key pressed. */
JNIEXPORT jboolean JNICALL Java_gim_MapaAccess_createFont(JNIEnv *env, jobject self, jstring file) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_gim_MapaAccess_doCleanCache(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_gim_MapaAccess_getAsyncKeyState(JNIEnv *env, jobject self, jint keycode) { return JNI_FALSE; }

/* Rasters the host draws itself: the stand-in holds none, so the tile bytes stay as they are. */
JNIEXPORT jint JNICALL Java_gim_raster_RasterDrawParam_draw(JNIEnv *env, jclass cls,
        jint width, jint height, jint stride, jbyteArray bytes, jobject drawParams) { return 0; }

JNIEXPORT void JNICALL Java_gim_raster_RasterDrawParam_delete(JNIEnv *env, jclass cls, jlong handent)
{
    CALL_VOID("deleteRaster", "(J)V", handent);
}

JNIEXPORT void JNICALL Java_gim_raster_RasterDrawParam_insertRaster(JNIEnv *env, jclass cls,
        jlong handent, jstring filepath)
{
    CALL_VOID("insertRaster", "(JLjava/lang/String;)V", handent, filepath);
}
