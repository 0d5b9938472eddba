// Stand-in for Tencent Cloud's face verification SDK: the kinds of face check.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
