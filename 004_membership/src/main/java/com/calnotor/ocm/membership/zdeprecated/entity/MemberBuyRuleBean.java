package com.calnotor.ocm.membership.zdeprecated.entity;

import java.util.List;

/**
 * Deprecated: an effective rule with its awards, as offered for buying.
 */
@Deprecated
public class MemberBuyRuleBean {

	private MemberActRuleBean actrule;

	/**
	 * These are the awards of actrule, matched by its seqno. The list is null until set, not an
	 * empty list.
	 */
	private List<MemberActRuleDetBean> ruledets;

	public MemberActRuleBean getActrule() {
		return actrule;
	}

	public void setActrule(MemberActRuleBean actrule) {
		this.actrule = actrule;
	}

	public List<MemberActRuleDetBean> getRuledets() {
		return ruledets;
	}

	public void setRuledets(List<MemberActRuleDetBean> ruledets) {
		this.ruledets = ruledets;
	}
}
