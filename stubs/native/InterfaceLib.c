/*
 * Stand-in for the Mac OS InterfaceLib: the file manager calls that ResourceInputStream,
 * ResourceOutputStream and MacFileUtils declare, done on this machine's files. A file's resource
 * fork lives in a sidecar named like the file plus ".rsrc", its 16 bytes of Finder info in one
 * plus ".finf". A refNum is the open sidecar's file descriptor. Results as the Toolbox gives them.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define noErr 0
#define ioErr (-36)
#define eofErr (-39)
#define fnfErr (-43)
#define paramErr (-50)
#define rfNumErr (-51)

/* opens the sidecar named by suffix with flags; fnfErr when the file itself does not exist */
static int openSidecar(JNIEnv *env, jbyteArray spec, const char *suffix, int flags, int createFile) {
	char path[PATH_MAX];
	struct stat st;
	jsize len = (*env)->GetArrayLength(env, spec);
	int fd;
	if (len + strlen(suffix) >= PATH_MAX) return paramErr;
	(*env)->GetByteArrayRegion(env, spec, 0, len, (jbyte *) path);
	path[len] = 0;
	if (createFile && (fd = open(path, O_WRONLY | O_CREAT, 0644)) >= 0) close(fd);
	if (stat(path, &st) != 0) return fnfErr;
	strcat(path, suffix);
	fd = open(path, flags, 0644);
	return fd < 0 ? ioErr : fd;
}

static void setInt(JNIEnv *env, jobject p, jint v) {
	(*env)->SetIntField(env, p, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, p), "value", "I"), v);
}

static jint getInt(JNIEnv *env, jobject p) {
	return (*env)->GetIntField(env, p, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, p), "value", "I"));
}

static jshort openRF(JNIEnv *env, jbyteArray spec, jobject refNum) {
	int fd = openSidecar(env, spec, ".rsrc", O_RDWR | O_CREAT, 0);
	if (fd < 0) return fd;
	(*env)->SetShortField(env, refNum, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, refNum), "value", "S"), fd);
	return noErr;
}

static jshort closeRF(jshort refNum) {
	return close(refNum) == 0 ? noErr : rfNumErr;
}

static jshort readRF(JNIEnv *env, jshort refNum, jobject count, jbyteArray buffer) {
	jint want = getInt(env, count), got = 0;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	ssize_t n = 1;
	while (got < want && (n = read(refNum, b + got, want - got)) > 0) got += n;
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
	setInt(env, count, got);
	if (n < 0) return ioErr;
	return got < want ? eofErr : noErr;
}

static jshort writeRF(JNIEnv *env, jshort refNum, jobject count, jbyteArray buffer) {
	jint want = getInt(env, count), put = 0;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	ssize_t n = 1;
	while (put < want && (n = write(refNum, b + put, want - put)) > 0) put += n;
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	setInt(env, count, put);
	return n < 0 ? ioErr : noErr;
}

static jshort getEOF(JNIEnv *env, jshort refNum, jobject size) {
	struct stat st;
	if (fstat(refNum, &st) != 0) return rfNumErr;
	setInt(env, size, (jint) st.st_size);
	return noErr;
}

/* reads the 16 bytes of Finder info, zeros where the file has none */
static jshort getFInfo(JNIEnv *env, jbyteArray spec, jbyte *info) {
	int err = noErr, fd = openSidecar(env, spec, ".finf", O_RDONLY, 0);
	memset(info, 0, 16);
	if (fd == ioErr) return noErr; /* no Finder info yet */
	if (fd < 0) return fd;
	if (read(fd, info, 16) < 0) err = ioErr;
	close(fd);
	return err;
}

static jshort setFInfo(JNIEnv *env, jbyteArray spec, const jbyte *info) {
	int err = noErr, fd = openSidecar(env, spec, ".finf", O_WRONLY | O_CREAT | O_TRUNC, 0);
	if (fd < 0) return fd;
	if (write(fd, info, 16) != 16) err = ioErr;
	close(fd);
	return err;
}

/* makes the file if missing, its empty resource fork, and records the type and creator */
static void createResFile(JNIEnv *env, jbyteArray spec, jint creator, jint fileType) {
	jbyte info[16];
	int i, fd = openSidecar(env, spec, ".rsrc", O_WRONLY | O_CREAT, 1);
	if (fd < 0) return;
	close(fd);
	getFInfo(env, spec, info);
	for (i = 0; i < 4; i++) {
		info[i] = (jbyte) (fileType >> (24 - 8 * i));
		info[4 + i] = (jbyte) (creator >> (24 - 8 * i));
	}
	setFInfo(env, spec, info);
}

#define FORK_CALLS(CLS) \
JNIEXPORT jshort JNICALL Java_elvivio_macfiles_##CLS##_FSpOpenRF(JNIEnv *env, jclass c, jbyteArray spec, jbyte permission, jobject refNum) \
	{ return openRF(env, spec, refNum); } \
JNIEXPORT jshort JNICALL Java_elvivio_macfiles_##CLS##_FSClose(JNIEnv *env, jclass c, jshort refNum) \
	{ return closeRF(refNum); } \
JNIEXPORT jshort JNICALL Java_elvivio_macfiles_##CLS##_FSRead(JNIEnv *env, jclass c, jshort refNum, jobject count, jbyteArray buffer) \
	{ return readRF(env, refNum, count, buffer); } \
JNIEXPORT jshort JNICALL Java_elvivio_macfiles_##CLS##_FSWrite(JNIEnv *env, jclass c, jshort refNum, jobject count, jbyteArray buffer) \
	{ return writeRF(env, refNum, count, buffer); } \
JNIEXPORT jshort JNICALL Java_elvivio_macfiles_##CLS##_GetEOF(JNIEnv *env, jclass c, jshort refNum, jobject size) \
	{ return getEOF(env, refNum, size); } \
JNIEXPORT void JNICALL Java_elvivio_macfiles_##CLS##_FSpCreateResFile(JNIEnv *env, jclass c, jbyteArray spec, jint creator, jint fileType, jshort scriptCode) \
	{ createResFile(env, spec, creator, fileType); }

FORK_CALLS(ResourceInputStream)
FORK_CALLS(ResourceOutputStream)

JNIEXPORT jshort JNICALL Java_elvivio_macfiles_ResourceOutputStream_SetFPos(JNIEnv *env, jclass c, jshort refNum, jshort posMode, jint posOffset) {
	if (posMode != 1) return paramErr; /* only fsFromStart */
	return lseek(refNum, posOffset, SEEK_SET) < 0 ? rfNumErr : noErr;
}

JNIEXPORT jshort JNICALL Java_elvivio_macfiles_MacFileUtils_FSpGetFInfo(JNIEnv *env, jclass c, jbyteArray spec, jbyteArray finderInfo) {
	jbyte info[16];
	jshort err = getFInfo(env, spec, info);
	if (err == noErr) (*env)->SetByteArrayRegion(env, finderInfo, 0, 16, info);
	return err;
}

JNIEXPORT jshort JNICALL Java_elvivio_macfiles_MacFileUtils_FSpSetFInfo(JNIEnv *env, jclass c, jbyteArray spec, jbyteArray finderInfo) {
	jbyte info[16];
	(*env)->GetByteArrayRegion(env, finderInfo, 0, 16, info);
	return setFInfo(env, spec, info);
}
