"""Report: the live votes of the catalog named by the first argument, summed per plan, question and response from
the responsecount of its responsetracker rows; one line each."""
import json
import os
import sys

webinf = os.path.abspath(__file__).split(os.sep + "base" + os.sep, 1)[0]
tracker = os.path.join(webinf, "data", sys.argv[1], "responsetracker.json")
totals = {}
for row in json.load(open(tracker)) if os.path.exists(tracker) else []:
    if row.get("responsecount") is not None:
        key = (row.get("planid"), row.get("questionid"), row.get("responseid"))
        totals[key] = totals.get(key, 0) + int(row["responsecount"])
for (plan, question, response), total in sorted(totals.items(), key=str):
    print(plan, question, response, total)
