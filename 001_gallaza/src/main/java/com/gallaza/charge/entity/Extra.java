/*
 * Holds a persisted promotion whose eligibility rests on two MVEL expressions: usableRange is
 * evaluated against a Server, and requirement against a Statistics record. Each expression is
 * compiled on its first match call. The compiled form is kept in a field that is neither persisted
 * nor serialized. Evaluation errors are logged and count as a non-match, so callers get only true
 * or false. getPeriod reads a period literal written inside the requirement text, and equals and
 * hashCode rest only on the generated id.
 */
package com.gallaza.charge.entity;

import com.gallaza.charge.entity.type.ExtraStatus;
import com.gallaza.charge.entity.type.Period;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.GenericGenerator;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extra活动实体类
 * 
 */
@Entity
@Table(name = "charge_extra")
public class Extra {

	private static final Logger log = LoggerFactory.getLogger(Extra.class);

	/**
	 * 活动ID
	 */
	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;
	/**
	 * 活动名称，用于界面显示
	 */
	@Column(nullable = false, length = 50)
	private String name;

	/**
	 * 活动内容，用于界面显示
	 */
	@Column(nullable = false)
	private String content;

	/**
	 * 活动开始时间
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date start;

	/**
	 * 活动结束时间
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date end;

	/**
	 * 可用范围MVEL表达式，使用服务器对象上的数据为依据使用
	 */
	@Column(nullable = false)
	private String usableRange;
	/**
	 * 判定充值条件的MVEL表达式
	 */
	@Column(nullable = false)
	private String requirement;

	/**
	 * 可否重复
	 */
	private boolean canRepeat = false;
	/**
	 * 状态
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false, columnDefinition = "char(7)")
	private ExtraStatus status = ExtraStatus.VAILD;

	/**
	 * Holds the compiled usableRange so each match(Server) after the first skips parsing; it
	 * starts null after loading or deserialization.
	 */
	@Transient
	private transient Serializable usableRangeExpression;

	@Transient
	private transient Serializable requirementExpression;

	/**
	 * Leaves id null for the UUID generator, start and end null, canRepeat false and status at its
	 * default.
	 */
	public static Extra valueOf(String name, String content, String usableRange, String requirement) {
		Extra extra = new Extra();
		extra.name = name;
		extra.content = content;
		extra.usableRange = usableRange;
		extra.requirement = requirement;

		return extra;
	}

	/**
	 * Copies the descriptive fields, dates, expressions and canRepeat but not id, status or
	 * compiled expressions, so the copy is saved as a new row with the default status.
	 */
	public static Extra valueOf(Extra extra) {
		Extra result = new Extra();
		result.name = extra.getName();
		result.content = extra.getContent();
		result.start = extra.getStart();
		result.end = extra.getEnd();
		result.usableRange = extra.getUsableRange();
		result.requirement = extra.getRequirement();
		result.canRepeat = extra.isCanRepeat();

		return result;
	}

	@JsonIgnore
	public Period getPeriod() {
		// Takes the first text between [' and '] in requirement; for "sum['2000.1.1
		// 00:00:00-2000.12.30 23:59:59'] > 100" that is the period string inside the brackets.
		Period result = null;
		String periodText = StringUtils.substringBetween(requirement, "['", "']");
		// Null is returned when requirement has no such marker or the text cannot be parsed, and
		// the parse failure is only logged.
		if (periodText != null) {
			try {
				result = new Period(periodText);
			} catch (ParseException e) {
				if (log.isWarnEnabled()) {
					log.warn("无法根据表述字符串[" + periodText + "]创建时间段对象", e);
				}
			}
		}

		return result;
	}

	/**
	 * 判定一个服务器是否符合当前活动的开启条件
	 *
	 * @param server
	 * @return
	 */
	public boolean match(Server server) {
		boolean result = false;
		// Compile and evaluation errors both surface here as RuntimeException, so a broken
		// expression makes every server a non-match instead of failing the caller.
		try {
			result = MVEL.executeExpression(getUsableRangeExpression(), server, Boolean.class);
		} catch (RuntimeException e) {
			log.error("MVEL表达式[" + usableRange + "]错误", e);
		}
		return result;

	}

	private Serializable getUsableRangeExpression() {
		if (usableRangeExpression == null) {
			usableRangeExpression = compileExpression(usableRange);
		}
		return usableRangeExpression;
	}

	/**
	 * 判定当前统计是否符合享有此活动的要求
	 *
	 * @param context
	 * @return
	 */
	public boolean match(Statistics context) {
		// An extra already recorded in the statistics' extra counts is refused at once unless
		// canRepeat allows granting it again.
		if (context.getExtras().containsKey(id) && !canRepeat) {
			return false;
		}

		boolean result = false;
		try {
			// The expression sees the Statistics getters as variables, such as sum keyed by period
			// text.
			result = MVEL.executeExpression(getRequirementExpression(), context, Boolean.class);
		} catch (RuntimeException e) {
			log.error("MVEL表达式[" + requirement + "]错误", e);
		}

		return result;
	}

	private Serializable getRequirementExpression() {
		if (requirementExpression == null) {
			requirementExpression = compileExpression(requirement);
		}
		return requirementExpression;
	}

	private Serializable compileExpression(String expression) {
		// Strict type enforcement makes type errors fail when the expression is compiled, where
		// match catches and logs them.
		ParserContext ctx = new ParserContext();
		ctx.setCompiled(true);
		ctx.setStrictTypeEnforcement(true);
		return MVEL.compileExpression(expression, ctx);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getUsableRange() {
		return usableRange;
	}

	public void setUsableRange(String usableRange) {
		this.usableRange = usableRange;
	}

	public String getRequirement() {
		return requirement;
	}

	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}

	public boolean isCanRepeat() {
		return canRepeat;
	}

	public void setCanRepeat(boolean canRepeat) {
		this.canRepeat = canRepeat;
	}

	public ExtraStatus getStatus() {
		return status;
	}

	public void setStatus(ExtraStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		// Only id is hashed, so a new unsaved instance hashes to 31 and its hash changes once an
		// id is assigned.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Extra other = (Extra) obj;
		// Two distinct instances are equal only when both have a non-null and identical id;
		// unsaved instances never equal each other.
		if (id != null && other.id != null) {
			if (id.equals(other.id)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
