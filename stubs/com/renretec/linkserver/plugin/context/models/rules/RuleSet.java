// Stand-in for the server's rule set: rules in order.
package com.renretec.linkserver.plugin.context.models.rules;

import java.util.ArrayList;
import java.util.List;

public class RuleSet {
    private final List<Rule> rules = new ArrayList<>();

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public List<Rule> getRules() {
        return rules;
    }
}
