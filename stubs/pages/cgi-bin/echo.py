#!/usr/bin/env python3
# Sample form and search target: a page that shows the query it was sent.
import html
import os
import urllib.parse

query = urllib.parse.parse_qs(os.environ.get("QUERY_STRING", ""))
fields = "".join("<p>%s: %s</p>" % (html.escape(name), html.escape(", ".join(values)))
                 for name, values in query.items())
print("Content-Type: text/html; charset=utf-8\n")
print("<html><head><title>Result</title></head><body><p>You sent:</p>%s"
      "<p><a href=\"/index.html\">Back to the index</a></p></body></html>" % fields)
