package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * A label of an enum constant: its text in the default language, resource key and project,
 * translated when read.
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
