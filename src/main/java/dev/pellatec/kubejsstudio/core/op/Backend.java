package dev.pellatec.kubejsstudio.core.op;

/** Where an operation is written: datapack JSON or a generated KubeJS script. */
public enum Backend {
    DATAPACK("Datapack"),
    KUBEJS("KubeJS");

    /** Shown on the output button and the pending chips. */
    public final String label;

    Backend(String label) {
        this.label = label;
    }
}
