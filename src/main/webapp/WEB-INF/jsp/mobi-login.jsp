<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Sign in</title>
<style>body { font-family: sans-serif; margin: 1em; } label, button { display: block; margin: .5em 0; } #error { color: #b00; }</style>
</head>
<body>
<h1>Sign in</h1>
<form id="login">
    <label>User name <input name="username" required></label>
    <label>Password <input name="password" type="password" required></label>
    <button>Sign in</button>
</form>
<p id="error"></p>
<script>
document.getElementById('login').onsubmit = function (event) {
    event.preventDefault();
    fetch('login', {method: 'POST', body: new URLSearchParams(new FormData(this))})
        .then(function (response) { return response.json(); })
        .then(function (answer) {
            if (answer.error) {
                document.getElementById('error').textContent = answer.error;
            } else {
                location.href = 'task';
            }
        });
};
</script>
</body>
</html>
