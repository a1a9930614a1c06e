#!/usr/bin/env python3
"""Stand-in for the RenveRix download site (https://files.example/renverix/), which cannot be reached here.

Lays out a folder as the site from the jars `mvn package` built in target/ImageJ: the plugin jar as
FIJI_RenveRix_Experimental.jar and the runtime dependency jars under jars/, then serves that folder
with Python's http.server on 127.0.0.1 until stopped (Ctrl+C). Point ImageJ at it with the
preference NJ.downloadSite=http://127.0.0.1:PORT/

    python3 stubs/file_server.py [--port 8000] [--imagej target/ImageJ] [--site target/site]
"""
import argparse, functools, glob, http.server, os, shutil

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8000)
parser.add_argument("--imagej", default=os.path.join(root, "target", "ImageJ"))
parser.add_argument("--site", default=os.path.join(root, "target", "site"))
args = parser.parse_args()

os.makedirs(os.path.join(args.site, "jars"), exist_ok=True)
shutil.copyfile(os.path.join(args.imagej, "plugins", "FIJI_RenveRix.jar"),
                os.path.join(args.site, "FIJI_RenveRix_Experimental.jar"))
for jar in glob.glob(os.path.join(args.imagej, "plugins", "jars", "*.jar")):
    shutil.copy(jar, os.path.join(args.site, "jars"))

handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.site)
server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler)
print("serving %s at http://127.0.0.1:%d/" % (args.site, args.port), flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
