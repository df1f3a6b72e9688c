/*
 * Reads the column layout from a SQLite CREATE TABLE statement: each column's name, declared type,
 * type affinity, default value, whether it is a generated column that isn't stored, and whether it
 * aliases the rowid. parseCreateTable tokenizes the SQL, skips the header and splits the column
 * list at top-level commas. Each part is either a table constraint, of which only PRIMARY KEY
 * column lists are used, or a column definition handed to column. The rowid-alias flag is set from
 * a column-level primary key or a single-column table-level key, and cleared for WITHOUT ROWID
 * tables.
 */
package com.evmevik.burin.plugin.crv;

import java.util.ArrayList;
import java.util.List;

final class SQLiteSchema {
     private SQLiteSchema() {}
     /**
      * The flags and default value are filled in by the parser after construction.
      */
     static final class Column {
          final String name;
          final String type;
          boolean rowidAlias;
          boolean virtual;
          Object defaultValue;
          Column(String name, String type) { this.name = name; this.type = type; }
          /**
           * The checks run in this order and the first match wins: 'FLOATING POINT' contains INT
           * and gets I, and 'VARCHAR(10)' gets T. An empty type gives B, and an unmatched one such
           * as DECIMAL gives N.
           */
          char affinity() {
               String t = type.toUpperCase(java.util.Locale.ROOT);
               if (t.contains("INT")) return 'I';
               if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return 'T';
               if (t.contains("BLOB") || t.isEmpty()) return 'B';
               if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) return 'R';
               return 'N';
          }
     }
     static final class CreateTable {
          final List<Column> columns = new ArrayList<>();
          boolean withoutRowid;
     }
     static CreateTable parseCreateTable(String sql) {
          List<Token> t = tokenize(sql);
          int i = 0;
          if (!at(t, i, "CREATE")) throw new IllegalArgumentException("not CREATE");
          i++;
          if (at(t, i, "TEMP") || at(t, i, "TEMPORARY")) i++;
          if (!at(t, i, "TABLE")) throw new IllegalArgumentException("not CREATE TABLE");
          i++;
          if (at(t, i, "IF") && at(t, i + 1, "NOT") && at(t, i + 2, "EXISTS")) i += 3;
          i++;   //  name
          // A dot after the name means schema.table, so the dot and the table name are skipped
          // too.
          if (i < t.size() && t.get(i).punct('.')) i += 2;
          if (!(i < t.size() && t.get(i).punct('('))) throw new IllegalArgumentException("no column list");
          i++;
          CreateTable table = new CreateTable();
          List<String> pkColumns = new ArrayList<>();
          int pkCount = 0;
          while (i < t.size()) {
               int start = i;
               // depth counts parentheses, so commas inside DECIMAL(10,2) or a CHECK expression
               // don't split a definition; a ')' at depth 0 closes the column list.
               int depth = 0;
               while (i < t.size()) {
                    Token k = t.get(i);
                    if (k.punct('(')) depth++;
                    else if (k.punct(')')) { if (depth == 0) break; depth--; }
                    else if (k.punct(',') && depth == 0) break;
                    i++;
               }
               List<Token> def = t.subList(start, Math.min(i, t.size()));
               if (!def.isEmpty()) {
                    Token first = def.get(0);
                    // The leading keyword alone isn't enough, since a column may be named check or
                    // unique; isTableConstraint also looks at the next token.
                    if (first.kind() == 'w' && TABLE_CONSTRAINTS.contains(first.text().toUpperCase(java.util.Locale.ROOT)) && isTableConstraint(def)) {
                         int p = indexOf(def, "PRIMARY");
                         // Names are taken at depth 0 right after '(' or a comma, so PRIMARY KEY(a
                         // COLLATE nocase, b) collects a and b.
                         if (p >= 0 && p + 2 < def.size() && def.get(p + 1).is("KEY") && def.get(p + 2).punct('(')) {
                              pkCount++;
                              int d = 0;
                              List<String> names = new ArrayList<>();
                              boolean expectName = true;
                              for (int j = p + 3; j < def.size(); j++) {
                                   Token k = def.get(j);
                                   if (k.punct('(')) d++;
                                   else if (k.punct(')')) { if (d == 0) break; d--; }
                                   else if (k.punct(',') && d == 0) expectName = true;
                                   else if (expectName && d == 0) { names.add(k.text()); expectName = false; }
                              }
                              pkColumns.addAll(names);
                              // A composite or empty key counts twice, which keeps pkCount above 1
                              // so the promotion below is skipped.
                              if (names.size() != 1) pkCount++;
                         }
                    } else table.columns.add(column(def));
               }
               // Reaching ')' or the end of input closes the list; the tokens after it are scanned
               // for WITHOUT ROWID.
               if (i >= t.size() || t.get(i).punct(')')) { i++; break; }
               i++;   //  skip the separating comma
          }
          for (; i < t.size(); i++)
               if (t.get(i).is("WITHOUT") && at(t, i + 1, "ROWID")) table.withoutRowid = true;
          // A table-level key promotes a column only when it is the sole key column and its type
          // is exactly INTEGER, ignoring case; INT does not qualify.
          if (pkCount == 1 && pkColumns.size() == 1)
               for (Column c : table.columns)
                    if (c.name.equalsIgnoreCase(pkColumns.get(0)) && c.type.equalsIgnoreCase("INTEGER")) c.rowidAlias = true;
          if (table.withoutRowid) for (Column c : table.columns) c.rowidAlias = false;
          if (table.columns.isEmpty()) throw new IllegalArgumentException("no columns");
          return table;
     }
     private static final java.util.Set<String> TABLE_CONSTRAINTS =
               java.util.Set.of("CONSTRAINT", "PRIMARY", "UNIQUE", "CHECK", "FOREIGN");
     /**
      * CONSTRAINT always starts a table constraint; PRIMARY and FOREIGN need KEY next, while
      * UNIQUE and CHECK need '(' next.
      */
     private static boolean isTableConstraint(List<Token> def) {
          if (def.size() < 2) return false;
          Token first = def.get(0), second = def.get(1);
          return switch (first.text().toUpperCase(java.util.Locale.ROOT)) {
               case "CONSTRAINT" -> true;
               case "PRIMARY", "FOREIGN" -> second.is("KEY");
               default -> second.punct('(');  //  UNIQUE (cols) / CHECK (expr)
          };
     }
     private static Column column(List<Token> def) {
          String name = def.get(0).text();
          int i = 1;
          StringBuilder type = new StringBuilder();
          // Type tokens are gathered until a constraint keyword. Words are joined by single spaces
          // and a parenthesized part is appended without spaces, so UNSIGNED BIG INT stays spaced
          // and DECIMAL ( 10 , 2 ) becomes DECIMAL(10,2).
          while (i < def.size()) {
               Token k = def.get(i);
               if (k.kind() == 'w' && COLUMN_CONSTRAINTS.contains(k.text().toUpperCase(java.util.Locale.ROOT))) break;
               if (k.punct('(')) {
                    while (i < def.size() && !def.get(i).punct(')')) type.append(def.get(i++).text());
                    if (i < def.size()) type.append(')');
                    i++;
               } else {
                    if (type.length() > 0) type.append(' ');
                    type.append(k.text()); i++;
               }
          }
          Column c = new Column(name, type.toString());
          boolean pk = false, desc = false;
          for (; i < def.size(); i++) {
               Token k = def.get(i);
               // A DESC right after PRIMARY KEY keeps the column from being a rowid alias.
               if (k.is("PRIMARY") && at(def, i + 1, "KEY")) { pk = true; if (at(def, i + 2, "DESC")) desc = true; i++; }
               else if (k.is("DEFAULT") && i + 1 < def.size()) { c.defaultValue = literal(def, i + 1); i++; }
               else if (k.is("AS") && i + 1 < def.size() && def.get(i + 1).punct('(')) {
                    // The generated expression is skipped up to its matching ')'; only a STORED
                    // right after it makes the column stored, so AS (a + 1) alone is virtual.
                    int d = 0;
                    int j = i + 1;
                    while (j < def.size()) { if (def.get(j).punct('(')) d++; else if (def.get(j).punct(')')) if (--d == 0) break; j++; }
                    c.virtual = !at(def, j + 1, "STORED");
                    i = j;
               }
          }
          c.rowidAlias = pk && !desc && c.type.equalsIgnoreCase("INTEGER");
          return c;
     }
     private static final java.util.Set<String> COLUMN_CONSTRAINTS =
               java.util.Set.of("CONSTRAINT", "PRIMARY", "NOT", "NULL", "UNIQUE", "CHECK", "DEFAULT", "COLLATE", "REFERENCES", "GENERATED", "AS");
     private static Object literal(List<Token> def, int i) {
          Token k = def.get(i);
          // A single token in parentheses, as in DEFAULT (5), is unwrapped.
          if (k.punct('(') && i + 2 < def.size() && def.get(i + 2).punct(')')) k = def.get(++i);
          String sign = "";
          // A minus sign is kept and a plus sign dropped, so - 5 gives -5L; a sign before a
          // non-number is discarded.
          if (k.kind() == 'p' && (k.text().equals("-") || k.text().equals("+")) && i + 1 < def.size()) {
               sign = k.text().equals("-") ? "-" : "";
               k = def.get(i + 1);
          }
          return switch (k.kind()) {
               case 'n' -> {
                    String n = sign + k.text();
                    try {
                         // Decimal integers become Long, and hex is parsed unsigned then negated
                         // when signed, so -0x10 gives -16. Anything else, such as 1.5 or 1e3,
                         // becomes Double; a parse failure gives null.
                         if (n.matches("[-+]?\\d+")) yield Long.parseLong(n);
                         if (n.matches("[-+]?0[xX][0-9a-fA-F]+"))
                              yield Long.parseUnsignedLong(n.replaceFirst("^[-+]?0[xX]", ""), 16) * (n.startsWith("-") ? -1 : 1);
                         yield Double.parseDouble(n);
                    } catch (NumberFormatException e) { yield null; }
               }
               case 's' -> k.text();
               case 'q' -> k.text();   //  quoted identifier or double-quoted string
               case 'x' -> hex(k.text());
               // TRUE and FALSE map to 1 and 0; other words such as NULL or CURRENT_TIMESTAMP give
               // null.
               case 'w' -> {
                    if (k.is("TRUE")) yield 1L;
                    if (k.is("FALSE")) yield 0L;
                    yield null;
               }
               default -> null;
          };
     }
     private static byte[] hex(String h) {
          // An odd length or any non-hex digit gives null; '0aFF' gives the bytes 0x0A and 0xFF.
          if (h.length() % 2 != 0) return null;
          byte[] b = new byte[h.length() / 2];
          for (int i = 0; i < b.length; i++) {
               int hi = Character.digit(h.charAt(2 * i), 16), lo = Character.digit(h.charAt(2 * i + 1), 16);
               if (hi < 0 || lo < 0) return null;
               b[i] = (byte)(hi << 4 | lo);
          }
          return b;
     }
     /**
      * n is a number, s a single-quoted string, q a quoted identifier, x a blob literal and p one
      * punctuation character; text holds the content without quotes.
      */
     private record Token(char kind, String text) {   //  w, n, s, q, x, or p
          boolean is(String keyword) { return kind == 'w' && text.equalsIgnoreCase(keyword); }
          boolean punct(char c) { return kind == 'p' && text.length() == 1 && text.charAt(0) == c; }
     }
     private static boolean at(List<Token> t, int i, String keyword) {
          return i < t.size() && t.get(i).is(keyword);
     }
     private static int indexOf(List<Token> t, String keyword) {
          for (int i = 0; i < t.size(); i++) if (t.get(i).is(keyword)) return i;
          return -1;
     }
     private static List<Token> tokenize(String s) {
          List<Token> out = new ArrayList<>();
          int i = 0, n = s.length();
          while (i < n) {
               char c = s.charAt(i);
               if (Character.isWhitespace(c)) { i++; continue; }
               // Comments produce no token; an unterminated block comment runs to the end of
               // input.
               if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {   //  -- comment
                    while (i < n && s.charAt(i) != '\n') i++; continue;
               }
               if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                    int end = s.indexOf("*/", i + 2);
                    i = end < 0 ? n : end + 2; continue;
               }
               // A doubled quote stands for one quote character, so 'it''s' yields it's; a missing
               // closing quote ends the token at the end of input.
               if (c == '"' || c == '`' || c == '\'') {
                    StringBuilder b = new StringBuilder();
                    i++;
                    while (i < n) {
                         char d = s.charAt(i);
                         if (d == c) {
                              if (i + 1 < n && s.charAt(i + 1) == c) { b.append(c); i += 2; }
                              else { i++; break; }
                         } else { b.append(d); i++; }
                    }
                    out.add(new Token(c == '\'' ? 's' : 'q', b.toString()));
                    continue;
               }
               // A bracketed identifier has no escape, and the first ']' ends it.
               if (c == '[') {
                    int end = s.indexOf(']', i + 1);
                    if (end < 0) end = n;
                    out.add(new Token('q', s.substring(i + 1, end)));
                    i = Math.min(n, end + 1); continue;
               }
               // This is tested before words, so x'0aFF' becomes a blob token and not the word x.
               if ((c == 'x' || c == 'X') && i + 1 < n && s.charAt(i + 1) == '\'') {
                    int end = s.indexOf('\'', i + 2);
                    if (end < 0) end = n;
                    out.add(new Token('x', s.substring(i + 2, end)));
                    i = Math.min(n, end + 1); continue;
               }
               // A number starts with a digit, or a dot followed by a digit. After 0x it takes hex
               // digits; otherwise it takes digits and dots plus an optional signed exponent, so
               // 1.5e-3 is one token.
               if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                    int start = i;
                    if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                         i += 2;
                         while (i < n && Character.digit(s.charAt(i), 16) >= 0) i++;
                    } else {
                         while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                         if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                              i++;
                              if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                              while (i < n && Character.isDigit(s.charAt(i))) i++;
                         }
                    }
                    out.add(new Token('n', s.substring(start, i)));
                    continue;
               }
               // Words may contain letters, digits, '_', '$' and characters above 127, but can't
               // start with a digit or '$'.
               if (Character.isLetter(c) || c == '_' || c > 127) {
                    int start = i;
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$' || s.charAt(i) > 127)) i++;
                    out.add(new Token('w', s.substring(start, i)));
                    continue;
               }
               // Any other character is a token of its own, so <= becomes two tokens.
               out.add(new Token('p', String.valueOf(c))); i++;
          }
          return out;
     }
}
