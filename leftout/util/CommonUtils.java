// Lines moved out of src/main/java/util/CommonUtils.java: a Guava lock-stripe field under its
// shortened name that nothing reads. Not compiled.

import com.google.common.util.concurrent.q0_2;

    public static final q0_2 lockStripes = new q0_2(4);
