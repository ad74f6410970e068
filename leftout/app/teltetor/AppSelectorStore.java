// Lines moved out of src/main/java/app/teltetor/AppSelectorStore.java: a field that nothing in the
// app reads, built from two types that exist nowhere in the tree (bd.AdCallback2, t2.QueryTask).
// Not compiled.

import app.vpn.DaemonThreadFactory;

import bd.AdCallback2;

import java.util.concurrent.Executors;

import t2.QueryTask;

    public final AdCallback2 executor;

        this.executor = new AdCallback2(
                Executors.newSingleThreadExecutor(new DaemonThreadFactory(6)),
                new QueryTask(this, 1));
