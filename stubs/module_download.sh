#!/bin/sh
# Stand-in for the vendor's module download server that ModuleServiceImpl calls (setting
# module.download.url): a plain HTTP file server (Python's http.server) on 127.0.0.1 over a
# folder that holds, under <version>/sets/<set>/ (the "version:" and "set:" lines of data/files.dat
# on the server's class path), the list files.dat and the module packages (zip files).
#
#     sh stubs/module_download.sh FOLDER [PORT]
#
# PORT is 8093 by default; 0 takes a free one. It prints "Serving HTTP on 127.0.0.1 port N ...".
exec python3 -u -m http.server "${2:-8093}" --bind 127.0.0.1 --directory "${1:?folder}"
