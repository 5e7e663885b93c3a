/*
 * Stand-in for the browser's side of the plug-in's native methods (libbrowser.so). Each native
 * method is handed on to the stand-in's Java part (Browser, Network, LiveConnect), which does the
 * work. The stand-in's own natives reach the plug-in's package-private members, as a native host
 * does.
 */
#include <jni.h>

#define BROWSER "browser/Browser"
#define NETWORK "browser/Network"
#define LIVECONNECT "browser/LiveConnect"

/* Declares cls and mid: the class of the stand-in's Java part and its static method. */
#define FIND(class_name, name, sig) \
	jclass cls = (*env)->FindClass(env, class_name); \
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig)

static jint field(JNIEnv *env, jobject object, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, object);
	return (*env)->GetIntField(env, object, (*env)->GetFieldID(env, c, name, "I"));
}

/* opera.PluginContext */

JNIEXPORT void JNICALL Java_opera_PluginContext_showStatus(JNIEnv *env, jobject self, jstring text)
{
	FIND(BROWSER, "showStatus", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, text);
}

JNIEXPORT void JNICALL Java_opera_PluginContext_showDocument(JNIEnv *env, jobject self, jstring url, jstring window_name)
{
	FIND(BROWSER, "showDocument", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, url, window_name);
}

JNIEXPORT jint JNICALL Java_opera_PluginContext_getJSWindow(JNIEnv *env, jobject self)
{
	FIND(LIVECONNECT, "window", "(Lopera/PluginContext;)I");
	return (*env)->CallStaticIntMethod(env, cls, mid, self);
}

/* opera.CertificateHandler */

JNIEXPORT jboolean JNICALL Java_opera_CertificateHandler_acceptCertificateChain(JNIEnv *env, jclass handler, jobject source,
	jstring url, jobjectArray chain, jintArray len, jint chainc)
{
	FIND(BROWSER, "acceptCertificateChain", "(Ljava/lang/String;[[B[II)Z");
	return (*env)->CallStaticBooleanMethod(env, cls, mid, url, chain, len, chainc);
}

/* opera.OperaURLConnection and opera.OperaOutputStream */

JNIEXPORT void JNICALL Java_opera_OperaURLConnection_nativeConnect(JNIEnv *env, jobject self, jstring url, jstring method, jint stream_id)
{
	FIND(NETWORK, "connect", "(Ljava/lang/String;Ljava/lang/String;I)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, url, method, stream_id);
}

JNIEXPORT void JNICALL Java_opera_OperaOutputStream_addData(JNIEnv *env, jobject self, jbyteArray data, jint length)
{
	jint ostream_id = field(env, self, "stream_id");
	FIND(NETWORK, "addData", "(I[BI)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, ostream_id, data, length);
}

JNIEXPORT void JNICALL Java_opera_OperaOutputStream_postData(JNIEnv *env, jobject self, jint istream_id)
{
	jint ostream_id = field(env, self, "stream_id");
	FIND(NETWORK, "post", "(II)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, ostream_id, istream_id);
}

/* netscape.javascript.JSObject: each call is handed on with the handle the object holds. */

/* Declares handle, the one the JSObject holds, beside cls and mid of LiveConnect's method. */
#define JSOBJECT(name, sig) \
	jint handle = field(env, self, "js_object"); \
	FIND(LIVECONNECT, name, sig)

JNIEXPORT jobject JNICALL Java_netscape_javascript_JSObject_call(JNIEnv *env, jobject self, jstring name, jobjectArray args)
{
	JSOBJECT("call", "(ILjava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, handle, name, args);
}

JNIEXPORT jobject JNICALL Java_netscape_javascript_JSObject_eval(JNIEnv *env, jobject self, jstring expression)
{
	JSOBJECT("eval", "(ILjava/lang/String;)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, handle, expression);
}

JNIEXPORT jobject JNICALL Java_netscape_javascript_JSObject_getMember(JNIEnv *env, jobject self, jstring name)
{
	JSOBJECT("getMember", "(ILjava/lang/String;)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, handle, name);
}

JNIEXPORT jobject JNICALL Java_netscape_javascript_JSObject_getSlot(JNIEnv *env, jobject self, jint index)
{
	JSOBJECT("getSlot", "(II)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, handle, index);
}

JNIEXPORT void JNICALL Java_netscape_javascript_JSObject_removeMember(JNIEnv *env, jobject self, jstring name)
{
	JSOBJECT("removeMember", "(ILjava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, handle, name);
}

JNIEXPORT void JNICALL Java_netscape_javascript_JSObject_setMember(JNIEnv *env, jobject self, jstring name, jobject value)
{
	JSOBJECT("setMember", "(ILjava/lang/String;Ljava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, handle, name, value);
}

JNIEXPORT void JNICALL Java_netscape_javascript_JSObject_setSlot(JNIEnv *env, jobject self, jint index, jobject value)
{
	JSOBJECT("setSlot", "(IILjava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, handle, index, value);
}

JNIEXPORT jstring JNICALL Java_netscape_javascript_JSObject_toString(JNIEnv *env, jobject self)
{
	JSOBJECT("toString", "(I)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, handle);
}

JNIEXPORT void JNICALL Java_netscape_javascript_JSObject_ref(JNIEnv *env, jobject self)
{
	JSOBJECT("ref", "(I)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, handle);
}

JNIEXPORT void JNICALL Java_netscape_javascript_JSObject_unref(JNIEnv *env, jobject self)
{
	JSOBJECT("unref", "(I)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, handle);
}

/* The stand-in's own natives: members of the plug-in that only a native host reaches. */

JNIEXPORT void JNICALL Java_browser_Browser_resizeEmbedBox(JNIEnv *env, jclass browser, jobject panel, jint width, jint height)
{
	jclass c = (*env)->GetObjectClass(env, panel);
	(*env)->CallVoidMethod(env, panel, (*env)->GetMethodID(env, c, "resizeEmbedBox", "(II)V"), width, height);
}

JNIEXPORT void JNICALL Java_browser_Browser_destroyPanel(JNIEnv *env, jclass browser, jobject context, jint instance)
{
	jclass c = (*env)->GetObjectClass(env, context);
	(*env)->CallVoidMethod(env, context, (*env)->GetMethodID(env, c, "destroyPanel", "(I)V"), instance);
}

JNIEXPORT jobject JNICALL Java_browser_Network_input(JNIEnv *env, jclass network, jint stream_id)
{
	jclass c = (*env)->FindClass(env, "opera/OperaInputStream");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getStream", "(I)Lopera/OperaInputStream;");
	return (*env)->CallStaticObjectMethod(env, c, m, stream_id);
}

JNIEXPORT jobject JNICALL Java_browser_LiveConnect_wrap(JNIEnv *env, jclass liveconnect, jint handle)
{
	jclass c = (*env)->FindClass(env, "netscape/javascript/JSObject");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), handle);
}

JNIEXPORT jint JNICALL Java_browser_LiveConnect_handle(JNIEnv *env, jclass liveconnect, jobject object)
{
	return field(env, object, "js_object");
}
