// Stand-in for the cloud-storage upload SDK's extra upload parameters (none are used).
package com.qiniu.io;

public class PutExtra {
}
