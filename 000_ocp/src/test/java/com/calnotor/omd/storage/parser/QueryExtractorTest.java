/*
 * Checks the SQL text and bind parameters that QueryExtractor and QuerySelectExtractor build from
 * Spring Data MongoDB Query, Criteria and Update objects. The cases are operator translation,
 * combined sorts, paging per dialect, empty in-lists, literal inlining and rejection of an
 * unsupported operator. No database is involved; each test compares strings or parameter lists.
 */
package com.calnotor.omd.storage.parser;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

public class QueryExtractorTest {

	@Test
	public void selectTranslatesOperatorsSortPagingAndFields() {
		// ne(null) becomes "is not null", while both is(null) and exists(false) become "is null".
		// None of the three adds a parameter.
		Criteria c = Criteria.where("ent_id").is(1).and("status").in(Arrays.asList("Y", "N")).and("qty").gte(2).lte(9)
				.and("billno").ne(null).and("flag").nin("C").and("memo").is(null).and("gone").exists(false);
		// The assertion shows the first pattern rendered as like and the second as regexp, each in
		// its own parentheses and joined with or.
		c.orOperator(Criteria.where("name").regex(Pattern.compile("%ab%")), Criteria.where("code").regex("^A"));
		// Two with(Sort) calls add up in order, sdate desc then billno asc. skip 20 and limit 10
		// become "limit 10 offset 20".
		Query q = new Query(c).with(new Sort(Sort.Direction.DESC, "sdate")).with(new Sort("billno")).skip(20).limit(10);
		q.fields().include("billno");
		QuerySelectExtractor x = new QuerySelectExtractor("t", q);
		assertEquals("select billno from t where ent_id = ? and status in (?, ?) and qty >= ? and qty <= ?"
				+ " and billno is not null and flag not in (?) and memo is null and gone is null"
				+ " and ((name like ?) or (code regexp ?)) order by sdate desc, billno asc limit 10 offset 20", x.getSelectSQL());
		// Parameters follow the placeholders left to right, including the two in-list values and
		// both regex texts.
		assertEquals(Arrays.<Object>asList(1, "Y", "N", 2, 9, "C", "%ab%", "^A"), x.getParams());
		// count ignores fields, sort and paging
		assertEquals("select count(*) from t where ent_id = ?", new QueryExtractor("t", new Query(Criteria.where("ent_id").is(1))
				.limit(5).with(new Sort("a")), DBTYPE.MYSQL).getCountSQL());
	}

	@Test
	public void emptyInListMatchesNothingAndEmptyNinEverything() {
		Query q = new Query(Criteria.where("a").in(Collections.emptyList()).and("b").nin(Collections.emptyList()));
		// An empty in-list becomes the false test 1 = 0 and an empty nin becomes the true test 1 =
		// 1, so no invalid "in ()" is produced.
		assertEquals("delete from t where 1 = 0 and 1 = 1", new QueryExtractor("t", q, DBTYPE.MYSQL).getDeleteSQL());
	}

	@Test
	public void updateParametersPrecedeCriteriaParameters() {
		QueryExtractor x = new QueryExtractor("t", new Query(Criteria.where("k").is(5)), DBTYPE.MYSQL);
		// The set value comes first, then the inc amount, then the where value: x, 2, 5.
		assertEquals("update t set a = ?, n = n + ? where k = ?", x.getUpdateSQL(new Update().set("a", "x").inc("n", 2)));
		assertEquals(Arrays.<Object>asList("x", 2, 5), x.getParams());
	}

	@Test
	public void queryForSqlWritesValuesAsEscapedLiterals() {
		Query q = new Query(Criteria.where("a").is("it's \\ ?").and("n").gt(3));
		// Inlined values double single quotes and backslashes, and a ? inside the string stays
		// literal instead of becoming a placeholder.
		assertEquals("select * from t where a = 'it''s \\\\ ?' and n > 3", new QuerySelectExtractor("t", q).getQueryForSQL());
	}

	@Test
	public void otherDialectsPageWithOffsetFetch() {
		// MariaDB is handled with the MySQL dialect.
		assertEquals(DBTYPE.MYSQL, DBTYPE.of("MariaDB"));
		Query q = new Query().skip(5).limit(10);
		// SQL Server accepts OFFSET only after ORDER BY, so "(select null)" stands in when the
		// query has no sort.
		assertEquals("select * from t order by (select null) offset 5 rows fetch next 10 rows only",
				new QuerySelectExtractor("t", q, DBTYPE.of("Microsoft SQL Server")).getSelectSQL());
		// SQLite needs a LIMIT before OFFSET; -1 means no limit.
		assertEquals("select * from t limit -1 offset 5", new QuerySelectExtractor("t", new Query().skip(5), DBTYPE.SQLITE).getSelectSQL());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unsupportedOperatorFails() {
		// size is not translated, and the failure appears when the SQL is built.
		new QuerySelectExtractor("t", new Query(Criteria.where("a").size(2))).getSelectSQL();
	}
}
