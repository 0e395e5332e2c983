/*
 * Keeps profiles in a map keyed by the id each reports when bound, looks them up by id, and hands
 * one byte array to all of them.
 */
package com.pelrorio.vast;

import java.util.HashMap;
import java.util.Map;

public class VASTProfiles {

    private Map<String, IVASTProfile> modules = new HashMap<>();

    public void bindModule(IVASTProfile module) {
        unbindModule(module);
        modules.put(module.getId(), module);
    }

    public void unbindModule(IVASTProfile module) {
        if(modules.containsKey(module.getId())) modules.remove(module.getId());
    }

    public <T extends IVASTProfile> T getModule(String id) {
        return (T) modules.get(id);
    }

    public void updateBytes(byte[] bytes) {
        for(Map.Entry<String, IVASTProfile> item : modules.entrySet()) {
            // Each profile gets the same array reference, so all of them share one buffer.
            item.getValue().updateBytes(bytes);
        }
    }

    private <T extends IVASTProfile> T findModule(String key, String value) {
        IVASTProfile itemModule = null;
        for(Map.Entry<String, IVASTProfile> item : modules.entrySet()) {
            // The first match in HashMap order wins; that order is unspecified, and null is
            // returned when none match.
            if(item.getValue().compare(key, value)) {
                itemModule = item.getValue();
                break;
            }
        }
        return (T) itemModule;
    }
}
