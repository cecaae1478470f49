"""Learning analytics: counts the live-session responses of the catalog (its responsetracker rows) per question and
response, and writes them as JSON to the file named by the first argument, in the catalog's data folder under analytics/."""
import json
import os
import sys

webinf, below = os.path.abspath(__file__).split(os.sep + "base" + os.sep, 1)
data = os.path.join(webinf, "data", below.rsplit(os.sep + "events" + os.sep, 1)[0])
tracker = os.path.join(data, "responsetracker.json")
counts = {}
for row in json.load(open(tracker)) if os.path.exists(tracker) else []:
    if row.get("questionid") and row.get("responseid"):
        question = counts.setdefault(row["questionid"], {})
        question[row["responseid"]] = question.get(row["responseid"], 0) + 1
out = os.path.join(data, "analytics", sys.argv[1])
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, "w") as file:
    json.dump(counts, file, sort_keys=True)
print("wrote", out)
