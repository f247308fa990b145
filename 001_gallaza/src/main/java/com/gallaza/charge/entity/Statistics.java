/*
 * Keeps per-target charge totals, keyed by the unique operator, server and target triple, and
 * serves as the context for Extra requirement expressions. The counts of granted extras are
 * persisted as one text column and parsed into a map on first access; addExtras updates the map
 * and writes the text back. The period sums live only in memory. setSum and setGoldSum must be
 * called before addCurrent, getSum or getGoldSum, because those read the maps without a null
 * check. addCurrent folds each charge into the money and gold counters and into every period whose
 * range contains the charge time.
 */
package com.gallaza.charge.entity;

import com.gallaza.charge.entity.type.Period;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "charge_statistics", uniqueConstraints = @UniqueConstraint(columnNames = { "operator", "server", "target" }))
public class Statistics {

	private static final String SPLIT_ELEMENT = ",";
	private static final String SPLIT_INFO = ":";

	/**
	 * 统计ID
	 */
	@Id
	@GenericGenerator(name = "system-uuid", strategy = "uuid")
	@GeneratedValue(generator = "system-uuid")
	@Column(columnDefinition = "char(32)")
	private String id;

	private String operator;

	private String server;

	private long target;

	// Stays null until the first addCurrent, so null means no charge has been recorded; goldFirst
	// works the same way.
	private Integer first;

	private int current;

	private int total;

	private Integer goldFirst;

	private int goldCurrent;

	private int goldTotal;

	// Stored as "extraId:count" pairs joined by commas.
	@Lob
	private String extraInfos;

	@Transient
	private transient Map<String, Integer> extras;

	@Transient
	private transient Map<Period, Long> sum;
	@Transient
	private transient Map<Period, Long> goldSum;

	// Copies only the identifying triple; counters start at zero and the first values at null.
	public static Statistics valueOf(ChargeLog log) {
		Statistics result = new Statistics();
		result.operator = log.getOperator();
		result.server = log.getServer();
		result.target = log.getTarget();
		return result;
	}

	public Map<String, Integer> getExtras() {
		if (extras != null) {
			return extras;
		}

		extras = new HashMap<String, Integer>();
		if (extraInfos != null) {
			// For "a:2,b:1" the map becomes a=2 and b=1. An element without exactly one colon is
			// skipped, and a count that is not numeric throws NumberFormatException.
			for (String element : extraInfos.split(SPLIT_ELEMENT)) {
				String[] s = element.split(SPLIT_INFO);
				if (s.length == 2) {
					Integer count = Integer.parseInt(s[1]);
					extras.put(s[0], count);
				}
			}
		}

		return extras;
	}

	public void addExtras(Set<ExtraLog> logs) {
		for (ExtraLog log : logs) {
			String key = log.getExtra().getId();
			// Each log adds one to its extra's count, so two logs for extra a over an existing a=1
			// give a=3.
			int count = getExtras().containsKey(key) ? getExtras().get(key) : 0;
			count++;
			getExtras().put(key, count);
		}
		// Rewrites the persisted text so the next save stores the updated counts.
		refreshExtraInfos();
	}

	private void refreshExtraInfos() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, Integer> entry : getExtras().entrySet()) {
			builder.append(entry.getKey()).append(SPLIT_INFO).append(entry.getValue()).append(SPLIT_ELEMENT);
		}
		// Drops the trailing comma; an empty map yields an empty string, not null.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}

		extraInfos = builder.toString();
	}

	public Map<String, Long> getSum() {
		// Rekeys by period text so an expression can write sum['...'] with a string literal.
		Map<String, Long> result = new HashMap<String, Long>();
		for (Map.Entry<Period, Long> entry : sum.entrySet()) {
			result.put(entry.getKey().getContent(), entry.getValue());
		}
		return result;
	}

	public void setSum(Map<Period, Long> sum) {
		this.sum = sum;
	}

	public Map<String, Long> getGoldSum() {
		Map<String, Long> result = new HashMap<String, Long>();
		for (Map.Entry<Period, Long> entry : goldSum.entrySet()) {
			result.put(entry.getKey().getContent(), entry.getValue());
		}
		return result;
	}

	public void setGoldSum(Map<Period, Long> goldSum) {
		this.goldSum = goldSum;
	}

	public void addCurrent(ChargeLog log) {
		// first keeps the amount of the earliest charge, current the latest, and total the running
		// sum.
		if (first == null) {
			first = log.getMoney();
		}
		current = log.getMoney();
		total += log.getMoney();
		for (Map.Entry<Period, Long> entry : sum.entrySet()) {
			Period period = entry.getKey();
			Date time = new Date(log.getTime());
			// Both bounds are exclusive, so a charge made exactly at a period's start or end is
			// not added to that period.
			if (time.after(period.getStart()) && time.before(period.getEnd())) {
				entry.setValue(entry.getValue() + log.getMoney());
			}
		}
		if (goldFirst == null) {
			goldFirst = log.getGold();
		}
		goldCurrent = log.getGold();
		goldTotal += log.getGold();
		for (Map.Entry<Period, Long> entry : goldSum.entrySet()) {
			Period period = entry.getKey();
			Date time = new Date(log.getTime());
			if (time.after(period.getStart()) && time.before(period.getEnd())) {
				entry.setValue(entry.getValue() + log.getGold());
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public long getTarget() {
		return target;
	}

	public void setTarget(long target) {
		this.target = target;
	}

	public String getExtraInfos() {
		return extraInfos;
	}

	public void setExtraInfos(String extraInfos) {
		this.extraInfos = extraInfos;
	}

	public Integer getFirst() {
		return first;
	}

	public void setFirst(Integer first) {
		this.first = first;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Integer getGoldFirst() {
		return goldFirst;
	}

	public void setGoldFirst(Integer goldFirst) {
		this.goldFirst = goldFirst;
	}

	public int getGoldCurrent() {
		return goldCurrent;
	}

	public void setGoldCurrent(int goldCurrent) {
		this.goldCurrent = goldCurrent;
	}

	public int getGoldTotal() {
		return goldTotal;
	}

	public void setGoldTotal(int goldTotal) {
		this.goldTotal = goldTotal;
	}

}
